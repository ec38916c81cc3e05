/*
 * Builds the rename and delete dialogs shared by the reader's list screens, acting on items of a
 * StateCursorAdapter for the owning activity. Subclasses supply the delete prompts and the
 * name-exists check. The rename listener uses that check and, when it rejects a name, reopens the
 * rename dialog through the activity's dialog id. Deletions run on ItemRemoveThread, which shows
 * the activity's progress dialog, changes the adapter off the UI thread, and posts
 * mRefreshAdapterRequest back to the UI thread before removing the dialog.
 */
package com.velnorel.android.rss.ui.dialogcreators;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.util.TextUtil;
import com.velnorel.android.listadapters.StateCursorAdapter;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.ui.AbstractRSSReaderActivity;
import com.velnorel.android.rss.util.ViewUtil;

public abstract class AndroidRSSReaderDialogCreator {
    protected final AbstractRSSReaderActivity mContext;
    protected final StateCursorAdapter mAdapter;
    /**
     * Posted to the UI thread after a delete so that the list refreshes there; with no adapter it
     * does nothing.
     */
    private Runnable mRefreshAdapterRequest = new Runnable() {
        public void run() {
            if (mAdapter != null) {
                mAdapter.refresh();
            }
        }
    };

    /**
     * Create a class to generate dialog of the reader activity.
     *@param context Dialog will work on this activity.
     */
    public AndroidRSSReaderDialogCreator(AbstractRSSReaderActivity context, StateCursorAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }
    
    /**
     * dialogId is the id the activity shows this dialog under; it is passed on so that a rejected
     * name can reopen the same dialog.
     */
    public Dialog createRenameDialog(final int dialogId, final int position) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        final View view = factory.inflate(R.layout.rename, null);

        EditText renameText = (EditText) view.findViewById(R.id.renameText);

        try {
            // If the controller cannot be created, the dialog is still built without it.
            ViewUtil.inputControl(mContext, renameText, "", Constant.EDIT_TEXT_LENGTH);
        } catch (Exception ex) {
            Debugger.printError("Create input controller failed.", null);
        }

        DialogInterface.OnClickListener renameListener = createRenameListener(view, dialogId, position);

        // Prefills the current name, trimmed. With no adapter, or if the lookup throws, the field
        // stays empty.
        if (mAdapter != null) {
            try {
                renameText.setText(mAdapter.getItemName(position).trim());
            } catch (Exception e) {
                Debugger.print(e);
            }
        }

        return new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon_normal).
			setTitle(R.string.rename).setView(view).
            setPositiveButton(R.string.ok, renameListener).
			setNegativeButton(R.string.cancel, null).
            create();
    }


    /**
     * Create alert dialog when removing the provided item.
     * 
     */
    public Dialog createRemoveSingleAlert(final int position) {
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // The position is captured when the dialog is built, so the thread removes
                // whatever item sits at that position when it runs.
                new ItemRemoveThread(position).start();
            }
        };

        return new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon_attention).
			setTitle(R.string.delete).setMessage(getRemoveSingleAlertMessage(position)).
			setPositiveButton(R.string.ok, alertListener).
			setNegativeButton(R.string.cancel, null).
            create();
    }

    /**
     * Create a alert dialog when removing the provided items.
     * 
     */
    public Dialog createRemoveCheckedAlert() {
        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                new ItemRemoveThread().start();
                // Runs on the UI thread right after the thread starts, so the check boxes are
                // hidden while removal may still be in progress.
                mContext.hideCheckBoxes();
            }
        };
        return new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon_attention).
            setTitle(R.string.delete).setMessage(getRemoveCheckedAlertMessage()).
            setPositiveButton(R.string.ok, alertListener).
            setNegativeButton(R.string.cancel, null).
            create();
    }
    
    /**
     * Package-private like the two below, so implementations must sit in this package; this one
     * returns the confirmation text for the item at position.
     */
    abstract String getRemoveSingleAlertMessage(int position);

    abstract String getRemoveCheckedAlertMessage();

    /**
     * Returning true rejects the new name as already taken.
     */
    abstract boolean onCheckNameExists(final String newName);

    private DialogInterface.OnClickListener createRenameListener(final View view,
            final int dialogId, final int position) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                EditText renameText = (EditText) view.findViewById(R.id.renameText);
                String newName = renameText.getText().toString().trim();
                // Both names are trimmed before comparing, so "News " against "News" counts as
                // unchanged and only shows a toast.
                if (newName.trim().equals(mAdapter.getItemName(position).trim())) {
                    Toast.makeText(mContext, R.string.rename_exit, Toast.LENGTH_LONG).show();
                    return;
                }

                DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.removeAndShowDialog(dialogId);
                    }
                };
                // The exists check runs before the empty check, so an empty name is first passed
                // to onCheckNameExists. Either alert's button reopens the rename dialog through
                // removeAndShowDialog.
                if (onCheckNameExists(newName)) {
                    try {
                        ViewUtil.showMessageDialog(mContext, R.drawable.alert_dialog_icon_attention, mContext
                                .getString(R.string.alert), mContext.getString(R.string.name_existed), alertListener);
                    } catch (Exception e) {
                        Debugger.printError("Create message dialog failed.", newName);
                    }
                } else {
                    if (TextUtil.isEmpty(newName)) {
                        ViewUtil.showMessageDialog(mContext, R.drawable.alert_dialog_icon_attention, mContext.getString(R.string.alert), mContext
                                .getString(R.string.name_empty), alertListener);
                    } else {
                        mAdapter.renameItem(position, newName);
                    }
                }
            }
        };
    }

    /**
     * Delete task thread of deleting items.
     * 
     */
    private class ItemRemoveThread extends Thread {
        /**
         * A value of -1 means remove all checked items; a position of 0 or more removes that one
         * item.
         */
        private int mPostion = -1;

        /**
         * Constructor of deleting items.
         * 
         */
        public ItemRemoveThread() {
            mPostion = -1;
        }

        /**
         * Constructor of deleting one item in position.
         */
		public ItemRemoveThread(int position) {
            mPostion = position;
        }

        @Override
        public void run() {
            String message = mContext.getString(R.string.dialog_delete_message);
            // Called from this worker thread. Progress shows before the adapter changes and is
            // removed only after the refresh has been posted.
            mContext.showProgressDialog(null, message, false, null);

            if (mPostion >= 0) {
                mAdapter.removeItem(mPostion);
            } else {
                mAdapter.removeCheckedItems();
            }

            // The refresh is posted, not run, so it may execute after removeProgressDialog below.
            mContext.runOnUiThread(mRefreshAdapterRequest);

            mContext.removeProgressDialog();
        }
    }
}

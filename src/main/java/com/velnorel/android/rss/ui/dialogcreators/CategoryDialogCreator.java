/*
 * Adds category-specific dialogs to the shared creator: an add-category dialog, plus the delete
 * prompts and the name check that the base class needs. Name checks go through a CategoryManager
 * built on the activity, and new categories go through the adapter. The constructor takes the
 * adapter as a CategoryListAdapter, so the cast in the add listener holds. A rejected name opens
 * an alert whose button reopens the add dialog by its id.
 */
package com.velnorel.android.rss.ui.dialogcreators;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.android.util.TextUtil;
import com.velnorel.android.listadapters.CategoryListAdapter;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.ui.AbstractRSSReaderActivity;
import com.velnorel.android.rss.util.ViewUtil;

public class CategoryDialogCreator extends AndroidRSSReaderDialogCreator {

    private CategoryManager mCategoryManager = null;

    public CategoryDialogCreator(AbstractRSSReaderActivity context, CategoryListAdapter adapter) {
        super(context, adapter);
        mCategoryManager = new CategoryManager(context);
    }

    /**
     * dialogId is the activity's id for this dialog; it is kept so that the listener can reopen
     * the dialog after a rejected name.
     */
    public Dialog createAddDialog(final int dialogId) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        final View view = factory.inflate(R.layout.add, null);

        EditText addText = (EditText) view.findViewById(R.id.addName);

        try {
            // The same limit as renaming. A failure is only logged.
            ViewUtil.inputControl(mContext, addText, "", Constant.EDIT_TEXT_LENGTH);
        } catch (Exception ex) {
            Debugger.printError("Create input controller failed.", null);
        }

        DialogInterface.OnClickListener addListener = createAddListener(view, dialogId);

        return new AlertDialog.Builder(mContext).setIcon(R.drawable.alert_dialog_icon_add).
            setTitle(R.string.add_category).setView(view).
			setPositiveButton(R.string.ok, addListener).
			setNegativeButton(R.string.cancel, null).
            create();
    }

    String getRemoveCheckedAlertMessage() {
        return mContext.getString(R.string.dialog_msg_delete_categories);
    }

    String getRemoveSingleAlertMessage(int position) {
        String msg = mContext.getString(R.string.dialog_msg_delete_single_category);
        String category_name = mAdapter.getItemName(position);
        // The name is appended straight after the resource text, so a message ending in a space
        // and a category named News ends in "News?".
        return msg + category_name + "?";
    }
    
    /**
     * The base rename listener calls this only after it has ruled out the item's own current name.
     */
    boolean onCheckNameExists(String newName) {
        return mCategoryManager.isCategoryExist(newName);
    }

    private DialogInterface.OnClickListener createAddListener(final View view,
            final int dialogId) {

        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                EditText addText = (EditText) view.findViewById(R.id.addName);
                // Trimmed so that surrounding spaces neither make a distinct name nor get past the
                // empty check.
                String name = addText.getText().toString().trim();

                DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.removeAndShowDialog(dialogId);
                    }
                };

                // As in renaming, existence is checked before emptiness, and both alerts reopen
                // the add dialog through removeAndShowDialog.
                if (onCheckNameExists(name)) {
                    try {
                        ViewUtil.showMessageDialog(mContext, R.drawable.alert_dialog_icon_attention, mContext
                                .getString(R.string.alert), mContext.getString(R.string.name_existed), alertListener);
                    } catch (Exception e) {
                        Debugger.printError("Create message dialog failed.", name);
                    }
                } else {
                    if (TextUtil.isEmpty(name)) {
                        ViewUtil.showMessageDialog(mContext, R.drawable.alert_dialog_icon_attention, mContext.getString(R.string.alert), mContext
                                .getString(R.string.name_empty), alertListener);
                    } else {
                        ((CategoryListAdapter)mAdapter).addCategory(name);
                    }
                }
            }
        };
    }
}

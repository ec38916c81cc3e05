/*
 * Lets list activities show and remove message, progress, item-list, single-choice and custom-view
 * dialogs through one set of calls. Each show method fills the DialogWrapper that the subclass
 * supplies through onGenerateDialogWrapper, wraps the caller's listeners so they clear
 * isDialogShown first, and posts a message to mDialogHandler. The handler removes and re-shows the
 * dialog by id, and onCreateDialog builds it from whatever the wrapper holds at that moment. The
 * wrapper is created in onCreate, so show calls made earlier return false and post nothing. The
 * static mInstance lets calls made on a destroyed activity reach the newest activity of the same
 * class.
 */
package com.velnorel.android.rss.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.ui.interfaces.IMessageDialogShower;

public abstract class AbstractDialogShowerActivity extends ListActivity implements IMessageDialogShower {
	// Message handler to show and remove Dialog
    private static final int MSG_SHOW_MESSAGE_DIALOG = 8000;
    /**
     * Show codes start at 8000 and each matching remove code is exactly 1000 higher; handleMessage
     * switches on these values.
     */
    private static final int MSG_SHOW_PROGRESS_DIALOG = 8001;
    private static final int MSG_SHOW_CUSTOM_DIALOG = 8002;
    private static final int MSG_SHOW_ITEMS_DIALOG = 8003;
    private static final int MSG_SHOW_CHOICE_DIALOG = 8004;
    private static final int MSG_REMOVE_MESSAGE_DIALOG = 9000;
    private static final int MSG_REMOVE_PROGRESS_DIALOG = 9001;
    private static final int MSG_REMOVE_CUSTOM_DIALOG = 9002;
    private static final int MSG_REMOVE_ITEMS_DIALOG = 9003;
    private static final int MSG_REMOVE_CHOICE_DIALOG = 9004;
    
    // max dialog id
    public static final int MAX_DIALOG_ID = 9999;
    // Dialog ids
    private static final int DIALOG_MESSAGE = MAX_DIALOG_ID + 1;
    /**
     * The managed dialog ids are 10000 to 10004, all above MAX_DIALOG_ID, so ids at or below 9999
     * stay free for other dialogs, which the default branch of onCreateDialog hands to the
     * superclass.
     */
    private static final int DIALOG_PROGRESS = MAX_DIALOG_ID  + 2;
    private static final int DIALOG_CUSTOM = MAX_DIALOG_ID  + 3;
    private static final int DIALOG_ITEMS = MAX_DIALOG_ID  + 4;
    private static final int DIALOG_CHOICE  = MAX_DIALOG_ID  + 5;
    
    /**
     * Holds the most recently created activity. Dialog show and remove calls made on a destroyed
     * activity are routed through it when it is of the same class.
     */
    protected static AbstractDialogShowerActivity mInstance = null;
    
    /**
     * Set once in onCreate and shared by every dialog kind; each show call overwrites only the
     * fields its own dialog uses, so other fields keep values from earlier calls.
     */
    private DialogWrapper mDialogWrapper = null;
    /**
     * Assigned each time onCreateDialog builds a progress dialog, so the remove path and onDestroy
     * can dismiss it directly.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * This class contains states, click listeners, text value and resources
     *  of the displayed and hidden dialogs
     */
    protected static class DialogWrapper {
        /**
         * Set true by every show call; set back to false by the remove calls and by the wrapped
         * click, cancel and dismiss listeners.
         */
        boolean isDialogShown = false;
        OnClickListener clickListener = null;
        OnCancelListener cancelListener = null;
        OnDismissListener dismissListener = null;
        OnClickListener positiveListener = null;
        OnClickListener negativeListener = null;
        
        String positive = null;
        String negative = null;
        
        /**
         * Read only when building the progress dialog; the message dialog is always built with
         * setCancelable(false).
         */
        boolean cancelable = false;
        
        View customView = null;
        
        /**
         * Resource id passed to setIcon; itemsId below is an array resource id passed to setItems
         * or setSingleChoiceItems.
         */
        int iconid = 0;
        CharSequence title = null;
        CharSequence message = null;
        int itemsId = 0;
    }
	
    
    /**
     * This handler shows and removes the dialogs.<br>
     * - Show message, progress, custom, item and choice dialogs<br>
     * - Remove message, progress, custom, item and choice dialogs<br>
     * 
     */
    private Handler mDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeAndShowDialog(msg.what);
            
            // removeDialog drops the framework's cached dialog for that id, so the following
            // showDialog calls onCreateDialog again and the dialog reflects the wrapper's current
            // values; remove codes only remove.
            switch(msg.what) {
            case MSG_SHOW_MESSAGE_DIALOG:
                removeAndShowDialog(DIALOG_MESSAGE);
                break;
            case MSG_SHOW_PROGRESS_DIALOG:
                removeAndShowDialog(DIALOG_PROGRESS);
                break;
            case MSG_SHOW_CUSTOM_DIALOG:
                removeAndShowDialog(DIALOG_CUSTOM);
                break;
            case MSG_SHOW_ITEMS_DIALOG:
                removeAndShowDialog(DIALOG_ITEMS);
                break;
            case MSG_REMOVE_MESSAGE_DIALOG:
                removeDialogWithOutException(DIALOG_MESSAGE);
	            break;
            case MSG_REMOVE_PROGRESS_DIALOG:
                // Dismissed through the kept reference as well as removed, so the dialog still
                // closes if removeDialog throws, which removeDialogWithOutException would only
                // log.
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                } 
                removeDialogWithOutException(DIALOG_PROGRESS);
                break;
            case MSG_REMOVE_CUSTOM_DIALOG:
            	removeDialogWithOutException(DIALOG_CUSTOM);
                break;
            case MSG_REMOVE_ITEMS_DIALOG:
            	removeDialogWithOutException(DIALOG_ITEMS);
                break;
            case MSG_SHOW_CHOICE_DIALOG:
            	removeAndShowDialog(DIALOG_CHOICE);
            	break;
            case MSG_REMOVE_CHOICE_DIALOG:
            	removeDialogWithOutException(DIALOG_CHOICE);
            	break;
            }
            super.handleMessage(msg);
        }
    };
    
    // ------------------
    // Message Dialog
    // ------------------
    /*
     * (non-Javadoc)
     * @see com.velnorel.android.rss.ui.interfaces.IMessageDialogShower#showMessageDialog(int, java.lang.String, java.lang.String, java.lang.String, android.content.DialogInterface.OnClickListener, java.lang.String, android.content.DialogInterface.OnClickListener)
     */
    public boolean showMessageDialog(final int iconId, 
    		final String title, 
    		final String message,
            final String positiveButtonValue, 
            final DialogInterface.OnClickListener positiveListener,
            final String negativeButtonValue, 
            final DialogInterface.OnClickListener negativeListener){
        // Returns false, and posts nothing, while onCreate has not yet set the wrapper.
        boolean showable = true;
        // dialog wrapper
        if(mDialogWrapper == null) {
            showable = false;
        } else {
            mDialogWrapper.isDialogShown = true;
            mDialogWrapper.iconid = iconId;
            mDialogWrapper.title = title;
            mDialogWrapper.message = message;
            mDialogWrapper.positive = positiveButtonValue;
            mDialogWrapper.negative = negativeButtonValue;
            // Each listener is wrapped, so isDialogShown is cleared before the caller's code runs;
            // a null listener still yields a wrapper that only clears the flag.
            mDialogWrapper.positiveListener = buildOnClickListener(positiveListener);
            mDialogWrapper.negativeListener = buildOnClickListener(negativeListener);
            // Replaces any cancel listener an earlier dialog left in the shared wrapper with one
            // that only clears the flag.
            mDialogWrapper.cancelListener = buildOnCancelListener(null);
            
            // Showing is deferred to mDialogHandler, which was created on the thread that
            // constructed the activity, so handleMessage runs there even when this method is
            // called from another thread.
            mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_SHOW_MESSAGE_DIALOG));
        }
        return showable;
    }

    
    /*
     * (non-Javadoc)
     * @see com.velnorel.android.rss.ui.interfaces.IMessageDialogShower#removeMessageDialog()
     */
    public void removeMessageDialog(){
        // The flag clears at once, but the dialog is removed only when the handler reaches this
        // message, after any show message posted before it.
        mDialogWrapper.isDialogShown = false;
        mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_REMOVE_MESSAGE_DIALOG));
    }
    
    
    // ---------------------
    // Progress Dialog
    // ---------------------
    /**
     * Set parameters for ProgressDialog. It will be used in 
     * onCreateDialog.<br>
     * <br>
     * @param title			: Title in the ProgressDialog
     * @param message		: Message in the ProgressDialog
     * @param cancelable	: Enable cancel to ProgressDialog
     * @param listener		: Listener ProgressDialog
     * @return boolean		: False if the wrapper is null
     */
    public boolean showProgressDialog(final String title, 
            final String message, 
            final boolean cancelable, 
            final DialogInterface.OnCancelListener listener
    ){
        boolean showable = true;
        if(mDialogWrapper == null) {
            showable = false;
        } else {
            mDialogWrapper.isDialogShown = true;
            mDialogWrapper.title = title;
            mDialogWrapper.message = message;
            mDialogWrapper.cancelable = cancelable;
            // Unlike the other dialogs, this one keeps the caller's cancel listener, wrapped so
            // the flag is cleared first; the user can cancel only when cancelable is true.
            mDialogWrapper.cancelListener = buildOnCancelListener(listener);
            
            mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG));
        }
        return showable;
        }

    public void removeProgressDialog(){
        mDialogWrapper.isDialogShown = false;
        // Messages are handled in order, so a remove posted right after a show runs after the
        // dialog has been built and shown.
        mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_REMOVE_PROGRESS_DIALOG));
    }
    
    
    // -----------------
    // Items Dialog
    // -----------------
    public boolean showItemsDialog(
            final int iconId, 
            final String title, 
            final int itemsId, 
            final DialogInterface.OnClickListener listener
            ){
        boolean showable = true;
        if(mDialogWrapper == null) {
            showable = false;
        } else {
            mDialogWrapper.isDialogShown = true;
            mDialogWrapper.iconid = iconId;
            mDialogWrapper.title = title;
            // The item array resource feeds setItems; the tapped item's index reaches the listener
            // as its which argument.
            mDialogWrapper.itemsId = itemsId;
            mDialogWrapper.clickListener = buildOnClickListener(listener);
            mDialogWrapper.cancelListener = buildOnCancelListener(null);
            mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_SHOW_ITEMS_DIALOG));
        }
        return showable;
    }
    
    public void removeItemsDialog(){
        mDialogWrapper.isDialogShown = false;
        mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_REMOVE_ITEMS_DIALOG));
    }
    
    
    // ---------------------
    // SingleChoice Dialog
    // ---------------------
    public boolean showSingleChoiceDialog(
            final int iconId, 
            final String title, 
            final int itemsId, 
            final DialogInterface.OnClickListener clickListener,
            final String positiveButtonValue, 
            final DialogInterface.OnClickListener positiveListener,
            final String negativeButtonValue, 
            final DialogInterface.OnClickListener negativeListener){
        boolean showable = true;
        if(mDialogWrapper == null) {
            showable = false;
        } else {
            mDialogWrapper.isDialogShown = true;
            mDialogWrapper.iconid = iconId;
            mDialogWrapper.title = title;
            // The same array feeds setSingleChoiceItems with index 0 preselected; clickListener
            // fires on each selection, while the positive and negative buttons have their own
            // listeners.
            mDialogWrapper.itemsId = itemsId;
            mDialogWrapper.clickListener = buildOnClickListener(clickListener);
            mDialogWrapper.positive = positiveButtonValue;
            mDialogWrapper.negative = negativeButtonValue;
            mDialogWrapper.positiveListener = buildOnClickListener(positiveListener);
            mDialogWrapper.negativeListener = buildOnClickListener(negativeListener);
            mDialogWrapper.cancelListener = buildOnCancelListener(null);
            
            mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_SHOW_CHOICE_DIALOG));
        }
        return showable;
    }
    
    public void removeSingleChoiceDialog(){
        mDialogWrapper.isDialogShown = false;
        mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_REMOVE_CHOICE_DIALOG));
    }
    
    
    // ---------------
    // View Dialog
    // ---------------
    public boolean showCustomDialog(final int iconId, 
            final String title, 
            final View view,
            final String positiveButtonValue, 
            final DialogInterface.OnClickListener positiveListener,
            final String negativeButtonValue, 
            final DialogInterface.OnClickListener negativeListener){
        boolean showable = true;
        if(mDialogWrapper == null) {
            showable = false;
        } else {
            mDialogWrapper.isDialogShown = true;
            mDialogWrapper.iconid = iconId;
            mDialogWrapper.title = title;
            // The view is attached with setView when onCreateDialog next builds the custom dialog.
            mDialogWrapper.customView = view;
            mDialogWrapper.positive = positiveButtonValue;
            mDialogWrapper.negative = negativeButtonValue;
            mDialogWrapper.positiveListener = buildOnClickListener(positiveListener);
            mDialogWrapper.negativeListener = buildOnClickListener(negativeListener);
            mDialogWrapper.cancelListener = buildOnCancelListener(null);
            mDialogWrapper.dismissListener = buildOnDismissListener(null);
            
            mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_SHOW_CUSTOM_DIALOG));
        }
        return showable;
    }
    
    public void removeCustomDialog(){
        mDialogWrapper.isDialogShown = false;
        mDialogHandler.sendMessage(mDialogHandler.obtainMessage(MSG_REMOVE_CUSTOM_DIALOG));
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    	// Obtained before super.onCreate so the wrapper is in place before any dialog can be built
    	// or shown; if the subclass returns null, every show method returns false.
    	mDialogWrapper = onGenerateDialogWrapper();
        super.onCreate(savedInstanceState);
        // Each newly created activity replaces the static reference; for example, after a
        // recreation the destroyed instance forwards its dialog calls here when the classes match.
        mInstance = this;
    }
    
    
    @Override
    protected void onDestroy() {
    	// Dismisses the last-built progress dialog before destruction so its window is not left
    	// attached to the finishing activity.
    	if(mProgressDialog != null) {
    		Debugger.print("Dismiss progress");
    		Debugger.print(mProgressDialog.toString());
    		mProgressDialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // The framework calls this on the first showDialog for an id, and again after
        // removeDialog; each case reads the wrapper as it is at that moment.
        Dialog dialog = null;
        
        switch(id) {
        case DIALOG_MESSAGE:
            dialog = 
                new AlertDialog.Builder(this)
                .setIcon(mDialogWrapper.iconid)
                .setTitle(mDialogWrapper.title)
                .setMessage(mDialogWrapper.message)
                .setPositiveButton(mDialogWrapper.positive, mDialogWrapper.positiveListener)
                .setNegativeButton(mDialogWrapper.negative, mDialogWrapper.negativeListener)
                .setCancelable(false)
                .create();
            break;
        
        case DIALOG_PROGRESS:
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setIcon(mDialogWrapper.iconid);
            pDialog.setTitle(mDialogWrapper.title);
            pDialog.setMessage(mDialogWrapper.message);
            pDialog.setCancelable(mDialogWrapper.cancelable);
            pDialog.setOnCancelListener(mDialogWrapper.cancelListener);
            // Indeterminate, so it shows ongoing activity without a progress value; the reference
            // is stored for direct dismissal.
            pDialog.setIndeterminate(true);
            dialog = pDialog;
            Debugger.print(pDialog.toString());
            mProgressDialog = pDialog;
            break;
            
        case DIALOG_CUSTOM:
            dialog = 
                new AlertDialog.Builder(this)
                .setIcon(mDialogWrapper.iconid)
                .setTitle(mDialogWrapper.title)
                .setView(mDialogWrapper.customView)
                .setPositiveButton(mDialogWrapper.positive, mDialogWrapper.positiveListener)
                .setNegativeButton(mDialogWrapper.negative, mDialogWrapper.negativeListener)
                .setOnCancelListener(mDialogWrapper.cancelListener)
                .create()
                ;
            break;
        case DIALOG_ITEMS:
            dialog = 
            new AlertDialog.Builder(this)
            .setIcon(mDialogWrapper.iconid)
            .setTitle(mDialogWrapper.title)
            .setItems(mDialogWrapper.itemsId, mDialogWrapper.clickListener)
            .setOnCancelListener(mDialogWrapper.cancelListener)
            .create()
            ;
            break;
        case DIALOG_CHOICE:
        	dialog = 
	        new AlertDialog.Builder(this)
	        .setIcon(mDialogWrapper.iconid)
	        .setTitle(mDialogWrapper.title)
	        .setSingleChoiceItems(mDialogWrapper.itemsId, 0, mDialogWrapper.clickListener)
	        .setPositiveButton(mDialogWrapper.positive, mDialogWrapper.positiveListener)
	        .setNegativeButton(mDialogWrapper.negative, mDialogWrapper.negativeListener)
	        .setOnCancelListener(mDialogWrapper.cancelListener)
	        .create();
        break;
        
        default:
            // Dialog ids not handled here are passed to the superclass.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * Removes a dialog, catching any Exception thrown
     * by removeDialog.
     * @param id Dialog's ID
     */
    public void removeDialogWithOutException(final int id) {
        // Any exception is logged through Debugger and not rethrown, so callers never see a failed
        // removal.
        try {
        	// Only a destroyed activity hands the call on, to its recreated instance.
        	if(mInstance != null && mInstance.getClass() == getClass() && isDestroyed())
	            mInstance.removeDialog(id);
        	else
        		removeDialog(id);
        } catch(Exception e) {
            Debugger.print(e);
        }
    }
    
    /**
     * Removes the dialog before showing it again, so that the same
     * dialog does not appear more than once.
     * @param id Dialog's ID
     */
    public final void removeAndShowDialog(final int id) {
        // REMOVE DIALOG taking all exceptions
        removeDialogWithOutException(id);
        
        // SHOW DIALOG taking all exceptions
        try {
        	// Same routing as removal: with old activity A1 destroyed and mInstance set to a newer
        	// A2 of the same class, A1.removeAndShowDialog(10002) calls A2.showDialog(10002), and
        	// onCreateDialog then runs on A2 and reads A2's wrapper; exceptions here are dropped
        	// without logging.
        	if(mInstance != null && mInstance.getClass() == getClass() && isDestroyed())
        		mInstance.showDialog(id);
        	else
        		showDialog(id);
        } catch(Exception e) {
        }
    }
    
    
    /**
     * Wraps a DialogInterface.OnClickListener<br>
     * - Marks the dialog as no longer shown, then calls the given listener if any<br>
     * 
     * @return listener for the Dialog
     */
    private OnClickListener buildOnClickListener(final OnClickListener listener){
        // The wrapper reads mDialogWrapper when it fires, not when it is built, so it clears the
        // flag on the wrapper the activity holds at that time.
        return new OnClickListener(){
            public void onClick(final DialogInterface dialog, final int which){
                mDialogWrapper.isDialogShown = false;
                if(listener != null)
                    listener.onClick(dialog, which);
            }
        };
    }
    /**
     * Wraps a DialogInterface.OnCancelListener<br>
     * - Marks the dialog as no longer shown, then calls the given listener if any<br>
     * 
     * @return listener for the Dialog
     */
    private OnCancelListener buildOnCancelListener(final OnCancelListener listener) {
        // Any cancel, by the back key or a call to cancel, clears the flag before the caller's
        // listener, if any, runs.
        return new OnCancelListener(){
            public void onCancel(final DialogInterface dialog) {
                mDialogWrapper.isDialogShown = false;
                if(listener != null)
                    listener.onCancel(dialog);
            }
        };
    }
    
    /**
     * Wraps a DialogInterface.OnDismissListener<br>
     * - Marks the dialog as no longer shown, then calls the given listener if any<br>
     * 
     * @return listener for the Dialog
     */
    private OnDismissListener buildOnDismissListener(final OnDismissListener listener) {
        // Same pattern for dismissal; showCustomDialog stores one of these in the wrapper's
        // dismissListener field.
        return new OnDismissListener(){
            public void onDismiss(final DialogInterface dialog) {
                mDialogWrapper.isDialogShown = false;
                if(listener != null)
                    listener.onDismiss(dialog);
            }
        };
    }
    
    /**
     * Override this method by subclass to supply 
     * the dialog wrapper depending on it's UI.
     * 
     * @return the dialog wrapper
     */
    protected abstract DialogWrapper onGenerateDialogWrapper();
}

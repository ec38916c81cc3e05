/*
 * Asks the user for a directory and file name for an OPML export and returns the full target path
 * to the caller. onCreate takes a suggested name from the intent extra or from saved state and
 * replaces unwanted characters with spaces. It then sets up the storage root in the same way as
 * the open screen. onDone adds a ".opml" suffix when it is missing; if the target already exists,
 * a confirmation dialog opens whose OK returns the path anyway and whose Cancel clears the input.
 * mFilePath and mFileName are static, so every instance of this activity shares them.
 */
package com.velnorel.android.rss.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.android.app.FileSaveActivity;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;

import java.io.File;

public class OpmlFileSaveActivity extends FileSaveActivity {
    private static final int DIALOG_EXIST = 1000;
    /**
     * DIALOG_EMPTY is 1001; both ids are below 9999, so onCreateDialog routes them to
     * displayDialog.
     */
    private final int DIALOG_EMPTY = DIALOG_EXIST + 1;
    /**
     * Each of these characters in the suggested name becomes a space, e.g. "a/b:c" turns into "a b
     * c".
     */
    private static final String FLITER_CHARS = "\n/\\:*?<>|'";
    final private static AbstractDialogShowerActivity.DialogWrapper mDialogWrapper = new AbstractDialogShowerActivity.DialogWrapper();

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        try {
            mFileName = getIntent().getStringExtra(KEY_FILENMAE);
            // Saved state overrides the intent extra, so the trimmed text stored by
            // onSaveInstanceState survives recreation.
            if (icicle != null) {
                mFileName = icicle.getString(KEY_FILENMAE);
            }
            // If the name has other code, need to replease the code.
            if (mFileName == null) {
                mFileName = "";
                // Error reading file name from intent. Just use
                // a default.
            }
            // Takes one character per pass; replace swaps every occurrence of it at once.
            for(int i = 0; i < FLITER_CHARS.length(); i++){
                String mFliter = FLITER_CHARS.substring(i, i+1);
                if(mFileName.contains(mFliter)){
                    mFileName = mFileName.replace(mFliter, " ");
                }
            }
        } catch (Exception nnfe) {
            mFileName = "";
        }

        if (Constant.DEBUG) {
            setRoot("/data/local/tmp");
            setDefaultPath("/data/local/tmp");
        } else {
            final String root = android.os.Environment
                    .getExternalStorageDirectory().getPath();
            Debugger.print("SDCard", Environment.getExternalStorageState() + "");
            // 如果没有SD卡启动警告画面
            String mountState = Environment.getExternalStorageState();
            if (!mountState.equals(android.os.Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(this, NoSDCardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.startActivity(intent);
                this.finish();
            }
            setRoot(root);
            setDefaultPath(root);
        }
        // A non-empty name is passed to setDefaultFileName; an empty one is replaced by the
        // default string resource, which is shown only as the edit field's hint.
        if (mFileName != null && !mFileName.equals("")) {
            setDefaultFileName(mFileName);
        } else {
            this.mFileName = getString(R.string.export_multiple_default_string);
            mEdit.setHint(mFileName);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Falls back to the stored name when the edit field does not exist.
            String sdcardEdit = mFileName;
            if (mEdit != null) {
                sdcardEdit = mEdit.getText().toString().trim();
            }
            outState.putString(KEY_FILENMAE, sdcardEdit);
        }
    }

    public static final String KEY_FILENMAE = "filename";

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids below 9999 are built here; higher ids are delegated to the superclass.
        if (id < 9999) {
            return displayDialog(id);
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Clears the name field and focuses it so a new name can be typed; used by Cancel on the exist
     * dialog and OK on the empty dialog.
     */
    DialogInterface.OnClickListener inputListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
                int which) {
            mEdit.setText("");
            mEdit.requestFocus();
        }
    };

    /**
     * Returns the mFilePath that onDone stored, so OK on the exist dialog accepts the existing
     * file as the target.
     */
    DialogInterface.OnClickListener restoreListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
                int which) {
            Intent intent = new Intent();
            intent.putExtra(KEY_FILENMAE, mFilePath);
            OpmlFileSaveActivity.this.setResult(RESULT_OK, intent);
            OpmlFileSaveActivity.this.finish();
        }
    };

    protected Dialog displayDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_EXIST:
                // Not cancelable, so the user has to choose one of the two buttons.
                dialog = new AlertDialog.Builder(
                        OpmlFileSaveActivity.this)
                        .setIcon(R.drawable.alert_dialog_icon_attention)
                        .setTitle(R.string.alert)
                        .setMessage(getString(R.string.opml_file_exist))
                        .setPositiveButton(getString(R.string.ok),
                                restoreListener)
                        .setNegativeButton(getString(R.string.cancel),
                                inputListener).setCancelable(
                                false).create();
                break;
            case DIALOG_EMPTY:
                dialog = new AlertDialog.Builder(
                        OpmlFileSaveActivity.this)
                        .setIcon(R.drawable.alert_dialog_icon_attention)
                        .setTitle(R.string.alert)
                        .setMessage(getString(R.string.opml_file_empty))
                        .setPositiveButton(getString(R.string.ok),
                                inputListener).create();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * restoreListener reads the mFilePath that onDone writes here.
     */
    private static String mFilePath = "";
    private static String mFileName = "";

    protected void onDone(String filePath) {
        this.mFilePath = filePath;
        // 如果是sdcard,直接弹出对话框
        File fileStart = new File(filePath);
        // A target whose last path component is "sdcard", e.g. "/mnt/sdcard", shows the empty-name
        // dialog instead of returning.
        if (fileStart.getName().toString().equals("sdcard")) {
            showDialog(DIALOG_EMPTY);
        } else {
            // 如果没有.opml后缀则补上
            if (!fileStart.getName().toString().endsWith(".opml")) {
                filePath = filePath + ".opml";
                this.mFilePath = filePath;
                Debugger.print("filePath", filePath);
            }

            // Existence is checked on the path after the suffix has been added.
            File file = new File(this.mFilePath);
            if (file.exists()) {
                showDialog(DIALOG_EXIST);
            } else {
                // OK return
                Intent intent = new Intent();
                intent.putExtra(KEY_FILENMAE, mFilePath);
                OpmlFileSaveActivity.this.setResult(RESULT_OK, intent);
                OpmlFileSaveActivity.this.finish();
            }
        }
    }

    @Override
    protected AbstractDialogShowerActivity.DialogWrapper onGenerateDialogWrapper() {
        // Every instance returns the same static wrapper.
        return mDialogWrapper;
    }
}

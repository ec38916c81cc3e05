/*
 * Lets the user browse storage for an OPML file and hands the chosen path back to the calling
 * activity. In debug builds browsing is rooted at a fixed local temp directory; otherwise it is
 * rooted at external storage, and when that storage is not mounted a no-SD-card screen is started
 * and this activity is finished.
 */
package com.velnorel.android.rss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.android.app.FileOpenActivity;
import com.velnorel.android.rss.Constant;

import java.io.File;

public class OpmlFileOpenActivity extends FileOpenActivity {
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (Constant.DEBUG) {
            setRoot("/data/local/tmp");
            setDefaultPath("/data/local/tmp");
        } else {
            final String root = android.os.Environment
                    .getExternalStorageDirectory().getPath();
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
        setFilter(new String[] {
            "opml"
        });
    }

    public static final String KEY_FILENMAE = "filename";

    /**
     * The selected file's path goes back under KEY_FILENMAE with RESULT_OK, so the caller reads it
     * from the result intent.
     */
    protected void onFileChoosen(File file) {
        Intent intent = new Intent();
        intent.putExtra(KEY_FILENMAE, file.getPath());
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

}

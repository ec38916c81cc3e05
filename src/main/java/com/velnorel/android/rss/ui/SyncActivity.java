/*
 * Collects an account name and password and runs a sync through a shared SyncDataGainer, on a new
 * thread for each attempt. The gainer reports through mProgressHandler, which maps each result
 * code to a managed dialog: a progress dialog while the work runs, then a success, sync-failure or
 * login-failure dialog. The progress dialog's Cancel asks the gainer to stop. The failure dialogs
 * can start another attempt, which repeats the Next button's steps: post START_GAIN_DATA, then
 * launch the thread.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.service.SyncDataGainer;

public class SyncActivity extends Activity {
  private EditText mName;
  private EditText mPassword;
  private Button mNext;
  private ProgressDialog mProgressDialog;
  private static final int DIALOG_PROG = 0;
  private static final int DIALOG_GAIN_SUCCESS = 1;
  private static final int DIALOG_GAIN_FAILED = 2;
  private static final int DIALOG_GLOGIN_FAILED = 3;
  /**
   * Public message codes that the handler accepts. They differ from the dialog ids above, so
   * GAIN_SUCCESS (2) opens DIALOG_GAIN_SUCCESS (1).
   */
  public static final int START_GAIN_DATA = 1;
  public static final int GAIN_SUCCESS = 2;
  public static final int GAIN_FAILED = 3;
  public static final int GLOGIN_FAILED = 4;

  /**
   * Static, so one gainer outlives an activity instance; onCreate rebinds it to the new instance's
   * handler so that results reach the current screen's dialogs.
   */
  private static SyncDataGainer mDataGainer;

  private Handler mProgressHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case START_GAIN_DATA:
        showDialog(DIALOG_PROG);
        break;
      case GAIN_SUCCESS:
        // removeDialog, not dismissDialog, drops the cached progress dialog, so the next
        // showDialog(DIALOG_PROG) builds a fresh one.
        removeDialog(DIALOG_PROG);
        showDialog(DIALOG_GAIN_SUCCESS);
        break;
      case GAIN_FAILED:
        removeDialog(DIALOG_PROG);
        showDialog(DIALOG_GAIN_FAILED);
        break;
      case GLOGIN_FAILED:
        removeDialog(DIALOG_PROG);
        showDialog(DIALOG_GLOGIN_FAILED);
        break;
      }
      super.handleMessage(msg);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate and setContentView so that the inflated views use it.
    this.setTheme(android.R.style.Theme);
    super.onCreate(savedInstanceState);
    setTitle("Set your google account");

    setContentView(R.layout.sync_login);

    mName = (EditText) findViewById(R.id.sync_name);
    mPassword = (EditText) findViewById(R.id.sync_password);
    mNext = (Button) findViewById(R.id.sync_next);
    if (mDataGainer == null)
      mDataGainer = new SyncDataGainer(mProgressHandler);
    else
      mDataGainer.bindHandler(mProgressHandler);
    mNext.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mProgressHandler.sendEmptyMessage(START_GAIN_DATA);
        new Thread() {
          @Override
          public void run() {
            gain();
          }
        }.start();
      }
    });
  }

  /**
   * Runs the gainer with the account in the form; it reports to mProgressHandler.
   */
  private void gain() {
    // The name is trimmed but the password is passed as typed, so any spaces in it are kept. This
    // runs on the calling worker thread.
    mDataGainer.gainData(getApplicationContext(), mName.getText().toString().trim(),
        mPassword.getText().toString());
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case DIALOG_PROG:
      mProgressDialog = new ProgressDialog(SyncActivity.this);
      mProgressDialog
          .setMessage("Logging in and synchronizing with google reader,please wait...");
      mProgressDialog.setButton("Cancel",
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Only asks the gainer to stop; pressing the button also closes the dialog.
              mDataGainer.cancelGain();
            }
          });
      dialog = mProgressDialog;
      break;
    // These result dialogs are never removed, so showDialog builds each one once and reuses it
    // afterwards.
    case DIALOG_GAIN_SUCCESS:
      dialog = new AlertDialog.Builder(SyncActivity.this)
          .setIcon(R.drawable.alert_dialog_icon)
          .setTitle("Synchronization successful!").setPositiveButton("OK",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  finish();
                }
              }).create();
      break;
    case DIALOG_GAIN_FAILED:
      dialog = new AlertDialog.Builder(SyncActivity.this)
          .setIcon(R.drawable.alert_dialog_icon)
          .setTitle("Synchronization failed!").setPositiveButton("OK",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  finish();
                }
              }).setNegativeButton("Try again",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  mProgressHandler.sendEmptyMessage(START_GAIN_DATA);
                  new Thread() {
                    @Override
                    public void run() {
                      gain();
                    }
                  }.start();
                }
              }).create();
      break;
    case DIALOG_GLOGIN_FAILED:
      dialog = new AlertDialog.Builder(SyncActivity.this)
          .setIcon(R.drawable.alert_dialog_icon).setTitle("Login failed!")
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // OK only closes the dialog and leaves the form open for edits.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          }).setNegativeButton("Try again",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // Same start sequence as the Next button: show progress first, then run gain off
                  // the UI thread.
                  mProgressHandler.sendEmptyMessage(START_GAIN_DATA);
                  new Thread() {
                    @Override
                    public void run() {
                      gain();
                    }
                  }.start();
                }
              }).create();
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
}

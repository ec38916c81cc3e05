/*
 * Dialog-styled screen that asks for a user name and password for the feed address passed in. It
 * checks them on background threads against a 30-second limit and hands the outcome back to the
 * caller. A Handler on the main thread shows a cancellable progress dialog when a check starts and
 * closes it on finish. It also shows a toast on timeout or an alert on rejected credentials.
 * Success returns RESULT_OK with the address, credentials and any category id; Back or Cancel
 * return RESULT_CANCELED with the address only.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.util.Authentication;

/**
 * 
 * @class name: AuthenticationActivity
 * @description: authentication for the account
 */
public class AuthenticationActivity extends Activity {

	public static String KEY_XMLADDR = "feedXmlAddr";
	public static String KEY_USERNAME = "Username";
	public static String KEY_PASSWORD = "Password";
	public static String KEY_CATEGORYID = "cateID";

	/**
	 * Milliseconds to wait for the check before it counts as a server timeout.
	 */
	private static final int TIME_OUT = 30000;
	private static final int DIALOG_ALERT = 10; // Verify the dialog of
												// username and password

	private static final int ERR_CONNECT_SERVER = 0;
	/**
	 * Message.what codes posted to mHandler. For one press the order is START, then an optional
	 * error, then FINISH.
	 */
	private static final int ERR_CONNECT_MESSAGE = 1;
	private static final int MSG_CONNECT_START = 2;
	private static final int MSG_CONNECT_FINISH = 3;

	/**
	 * Set when the progress dialog is cancelled or the wait times out, so a result that arrives
	 * later is discarded; reset at the start of each attempt.
	 */
	private boolean mIsCancel = false;
	private EditText mUsername = null;
	private EditText mPassword = null;
	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private String mFeedXmlAddr = null;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean b = false;
		// Only the key-down of Back is handled. It returns a cancelled result carrying the feed
		// address.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent in = new Intent(this, AddChannelActivity.class);
			in.putExtra(KEY_XMLADDR, mFeedXmlAddr);
			setResult(RESULT_CANCELED, in);
			finish();
			b = true;
		} else
			b = super.dispatchKeyEvent(event);
		return b;
	}

	private Handler mHandler = new Handler() {
		// Progress dialog kept across messages. Each message replaces or closes any open one, and
		// cancelling it marks the attempt cancelled.
		ProgressDialog pd = null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECT_START:
				if (pd != null) {
					pd.cancel();
					pd = null;
				}
				pd = ProgressDialog.show(AuthenticationActivity.this, null,
						getString(R.string.progress_info), true, true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								pd = null;
								mIsCancel = true;
							}
						});
				break;
			case ERR_CONNECT_SERVER:
				if (pd != null) {
					pd.cancel();
					pd = null;
				}
				// network time out
				Toast.makeText(AuthenticationActivity.this,
						R.string.authen_unsuc, Toast.LENGTH_SHORT).show();
				break;
			case ERR_CONNECT_MESSAGE:
				// alert ,user name or password not correct
				if (pd != null) {
					pd.cancel();
					pd = null;
				}
				showDialog(DIALOG_ALERT);
				break;
			case MSG_CONNECT_FINISH:
				if (pd != null) {
					pd.cancel();
					pd = null;
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.authentication);
		setTheme(android.R.style.Theme_Dialog);
		try {
			setContentView(R.layout.input_dialog);
		} catch (Exception ex) {
			finish();
		}
		mFeedXmlAddr = getIntent().getStringExtra(KEY_XMLADDR);
		mUsername = (EditText) findViewById(R.id.username);
		mUsername.setSingleLine();
		mPassword = (EditText) findViewById(R.id.password);
		mButtonOk = (Button) findViewById(R.id.commit);
		mButtonCancel = (Button) findViewById(R.id.cancel);

		mButtonOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Runs off the main thread because connectServer blocks for up to TIME_OUT while
				// it waits on the check.
				new Thread() {
					public void run() {
						mHandler.sendMessage(mHandler
								.obtainMessage(MSG_CONNECT_START));
						new LinkServerThread().connectServer();
						mHandler.sendMessage(mHandler
								.obtainMessage(MSG_CONNECT_FINISH));
					}
				}.start();

			}

		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(AuthenticationActivity.this,
						AddChannelActivity.class);
				intent.putExtra(KEY_XMLADDR, mFeedXmlAddr);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_ALERT:
			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon_attention).setTitle(
					R.string.alert).setMessage(getString(R.string.auth_alert))
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);

		}
		return dialog;
	}

	private class LinkServerThread extends Thread {
		private boolean mIsTimeout = false;

		public void connectServer() {
			// The attempt is assumed timed out until run clears the flag after passAuth returns.
			// If join(30000) returns first, the flag is still set, so the attempt is reported as a
			// timeout and cancelled.
			mIsTimeout = true;
			mIsCancel = false;
			start();
			try {
				join(TIME_OUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mIsTimeout) {
				mIsCancel = true;
				mHandler.sendMessage(mHandler.obtainMessage(ERR_CONNECT_SERVER));

			}
		}

		/**
		 * Runs the credential check on this thread; a null or false result counts as rejected
		 * credentials.
		 */
		public void run() {
			Boolean result = Authentication.passAuth(mUsername.getText()
					.toString(), mPassword.getText().toString(), mFeedXmlAddr);
			mIsTimeout = false;
			if (!mIsCancel) {
				if (result != null && result) {
					Intent intent = new Intent(AuthenticationActivity.this,
							AddChannelActivity.class);
					intent.putExtra(KEY_XMLADDR, mFeedXmlAddr);
					intent.putExtra(KEY_USERNAME, mUsername.getText()
							.toString());
					intent.putExtra(KEY_PASSWORD, mPassword.getText()
							.toString());
					// -1 marks a missing category extra, so only non-negative ids are passed back.
					int pid = getIntent().getIntExtra(KEY_CATEGORYID, -1);
					if (pid >= 0) {
						intent.putExtra(KEY_CATEGORYID, pid);
					}
					setResult(RESULT_OK, intent);
					finish();

				} else {
					mHandler.sendMessage(mHandler
							.obtainMessage(ERR_CONNECT_MESSAGE));
				}
			}
		}
	}

}

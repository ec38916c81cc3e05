/*
 * Plays the URL from the launching intent's "headline_url" extra in a full-screen VideoView and
 * shows a progress dialog until playback starts. onCreate builds the view and starts a worker
 * thread. The worker posts MEDIA_START, sets the video URI, waits until the video plays or the
 * dialog is cancelled, then posts MEDIA_STOP. The handler owns the progress dialog on the UI
 * thread, and the two volatile flags carry the cancel state between it and the worker. A playback
 * error shows a message dialog whose button finishes the activity.
 */
package com.velnorel.android.rss.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.util.ViewUtil;

public class ShowMediaPlayer extends AbstractDialogShowerActivity {
	private static final int MEDIA_START = 1;
	private static final int MEDIA_STOP = 2;
	private static final int MEDIA_ERROR = 3;
	/**
	 * One static instance is returned to the base class by onGenerateDialogWrapper, so every
	 * instance of this activity shares it.
	 */
	private static final DialogWrapper mDialogWrapper = new DialogWrapper();
	private VideoView mVideoView = null;
	private Thread  mThread     = null;
	/**
	 * isCancel is set only by the progress dialog's cancel listener. isRealCancel starts true on
	 * each run and is cleared when an error cancels the dialog, which tells the worker that the
	 * cancel did not come from the user.
	 */
	private volatile boolean isCancel    = false;
	private volatile boolean isRealCancel = false;

	private Handler mHandler = new Handler() {
		ProgressDialog pd = null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MEDIA_START:
				if (pd != null) {
					pd.cancel();
					pd = null;
				}
				pd = ProgressDialog.show(ShowMediaPlayer.this, null, getString(R.string.progress_info), true, true,
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								pd = null;
								isCancel = true;
							}
						});
				break;
			// No break: execution continues into MEDIA_STOP, whose cleanup finds pd already null.
			case MEDIA_ERROR:
				if (pd != null) {
					pd.cancel();
					isRealCancel = false;
					pd = null;
				}
				ViewUtil.showMessageDialog(ShowMediaPlayer.this, 0,
						getString(R.string.MediaPlayer_err_title),
						getString(R.string.MediaPlayer_err_play),
						onFinishListener);
			case MEDIA_STOP:
				if (pd != null) {
					pd.cancel();
					pd = null;
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The content is a VideoView, with no list: the ListActivity check for one is skipped.
	 */
	@Override
	public void onContentChanged() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVideoView = new VideoView(this);

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own; the handler shows the message dialog instead.
				mHandler.sendMessage(mHandler.obtainMessage(MEDIA_ERROR));
				return true;
			}
		});
		MediaController mediaController = new MediaController(this) {
			@Override
			public void show(int time) {
				// A timeout of 0 keeps the controller on screen until it is hidden, whatever
				// timeout the caller asked for.
				super.show(0);
			}
		};
		mVideoView.setMediaController(mediaController);
		mVideoView.requestFocus();
		try {
			setContentView(mVideoView);
		} catch (Exception e) {
			finish();
		}
		mThread = new Thread() {
			@Override
			public void run() {
				isCancel = false;
				isRealCancel = true;
				mHandler.sendMessage(mHandler.obtainMessage(MEDIA_START));
				showMediaPlayer();
				// Wait until playback starts or the progress dialog is cancelled; only a user
				// cancel finishes the activity, an error leaves its dialog up.
				while (!mVideoView.isPlaying()) 
					if (isCancel) {
						if (isRealCancel) {
							ShowMediaPlayer.this.finish();
						}
						break;
					}
				mHandler.sendMessage(mHandler.obtainMessage(MEDIA_STOP));
			}
		};
		mThread.start();
	}

	public void Sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void showMediaPlayer() {
		String url = this.getIntent().getExtras().getString("headline_url");
		mVideoView.setVideoURI(Uri.parse(url));
	}
	private DialogInterface.OnClickListener onFinishListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			ShowMediaPlayer.this.finish();
		}
	};
	@Override
	protected DialogWrapper onGenerateDialogWrapper() {
		return mDialogWrapper;
	}
}

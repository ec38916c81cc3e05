/*
 * Base for background jobs run as a Runnable: each gets a sequential ID from a static counter, the
 * work happens in onWorking, and results go to one listener unless the job is cancelled.
 */
package com.velnorel.android.rss.service;

public abstract class BaseController implements Runnable {

	private static volatile int mNubmer = 0;
	private int mID = 0;

	private boolean mCanceld;
	private Object cancellock = new Object();
	private ResultWrapper.OnResultListener mOnResultListener;

	public BaseController() {
		super();
		
		mNubmer ++;
		// The first controller created gets ID 1.
		mID = mNubmer;
	}

	public int getID()
	{
		return mID;
	}
	
	@Override
	public final void run() {
		// A controller cancelled before its thread starts does no work.
		if (isCanceled()) {
			return;
		}
		onWorking();
	}

	protected abstract void onWorking();

	public void setOnResultListener(ResultWrapper.OnResultListener liestener) {
		mOnResultListener = liestener;
	}

	public final void cancelWork() {
		// The cancel result is sent before the flag is set because notifyResult drops everything
		// once cancelled; after that, no later result from onWorking reaches the listener.
		notifyResult(ResultWrapper.ERROR_CANCELED);
		setCancelState(true);
		onCanceled();
	}

	protected void notifyResult(int result) {
		notifyResult(result, ResultWrapper.getErrorMessage(result));
	}
	
	protected void notifyResult(int result, String message) {
		if (!isCanceled() && mOnResultListener != null) {
			mOnResultListener.onResult(getID(), result, message);
		}

	}

	protected boolean isCanceled() {
		synchronized (cancellock) {
			return mCanceld;
		}
	}

	private void setCancelState(boolean cancel) {
		synchronized (cancellock) {
			mCanceld = cancel;
		}
	}

	protected abstract void onCanceled();
}

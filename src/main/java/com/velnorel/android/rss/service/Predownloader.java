/*
 * Pre-downloads every stored headline page in the background. startPredown runs one DownLoadThread
 * at a time under mLock. That thread walks all channels' headlines and hands an HtmlDownloader for
 * each to a shared pool of at most three worker threads. Progress appears in a notification, and a
 * private predown.lock file stays in place until a pass completes, so a pass that stopped early is
 * shown as continuing next time. A pass ends early on cancel, on lost wifi when wifi-only is set,
 * or on cache overload, and otherwise waits for all tasks.
 */
package com.velnorel.android.rss.service;

import android.content.Context;

import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.notifications.OverloadNotification;
import com.velnorel.android.rss.notifications.ProgressNotification;
import com.velnorel.android.rss.notifications.WifiErrorNotification;
import com.velnorel.android.rss.util.Authentication;
import com.velnorel.android.rss.util.StorageControl;
import com.velnorel.android.rss.util.ThreadUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Predownloader {
	
	/**
	 * Two core and three maximum pool threads. With the synchronous hand-off in
	 * PreDownloaderThreadPool, at most three downloads run on pool threads at once.
	 */
	private static final int MIN_THREAD = 2;
	private static final int MAX_THREAD = 3;
	
	private static final int THREAD_PRIORITY = Thread.MIN_PRIORITY;
	
	/**
	 * A one-second gap between submitting headlines spreads out the start of downloads.
	 */
	private static final long DELAY_BETWEEN_EXECUTE = 1000 * 1;
	
	/**
	 * The current pass, replaced only when the previous one is no longer running. waitForComplete
	 * reads it without taking mLock.
	 */
	private static DownLoadThread mThread = null;
	
	private static ReentrantLock mLock = new ReentrantLock();
	
	private Predownloader() { }
	
	public static void startPredown(Context context) {
		
		// Blocks until any running pass finishes, so a call during a pass waits rather than
		// returning. The check under mLock then starts a thread only when none is running.
		waitForComplete();
		
		mLock.lock();
		try {
			if ( mThread == null || !mThread.isRunning()) {
				mThread = new DownLoadThread(context);
				mThread.start();
				Debugger.print("Predown Started..");
			}
		} catch (Exception e) {
			Debugger.print(e);
		} finally {
			mLock.unlock();
		}
	}
	
	public static void stopProdown() {
		
		mLock.lock();
		try {
			if ( mThread != null ) {
				// This only sets the flag. The pass stops before its next headline, and downloads
				// already handed to the pool carry on.
				mThread.cancel();
				Debugger.print("Predown Stopped..");
			}
		} catch (Exception e) {
			Debugger.print(e);
		} finally {
			mLock.unlock();
		}
		
	}
	
	public static void waitForComplete() {
		// The condition is rechecked after each join, since an interrupted join throws, is logged,
		// and the loop waits again.
		while ( mThread != null && mThread.isRunning() ) {
			try {
				if ( mThread != null && mThread.isRunning() ) {
					mThread.join();
				}
			} catch (Exception e) {
				Debugger.print(e);
			}
		}
	}
	
	public static boolean existsPredownLockFile(Context context) {
    	boolean result = false;
    	try {
    		// openFileInput throws when the file is absent, so a successful open means the file
    		// exists.
    		InputStream in = context.openFileInput("predown.lock");
    		in.close();
    		result = true;
    	} catch (Exception e) {}
    	return result;
    }
	
	private static void createPredownLockFile(Context context) {
    	try {
    		// Opening and closing at once leaves an empty file, creating it or truncating an
    		// existing one.
    		OutputStream out = context.openFileOutput("predown.lock", Context.MODE_PRIVATE);
    		out.close();
    	} catch (Exception e) {
    		Debugger.printError("Create predown lock failed");
    	}
    }
	
	private static void removePredownLockFile(Context context) {
    	if ( !context.deleteFile("predown.lock") ) {
    		Debugger.printError("Delete predown lock failed");
    	}
    }
	
	private static class DownLoadThread extends Thread {
		
		/**
		 * Static, so every pass shares the same pool and its task list.
		 */
		private final static PreDownloaderThreadPool mThreadPool = new PreDownloaderThreadPool();
		
		private boolean mIsCanceled = false;
		
		private Context mContext = null;

		private boolean mIsRunning = true;
		
		public DownLoadThread(Context context) {
			mIsRunning = true;
			mIsCanceled = false;
			mContext = context;
			setPriority(THREAD_PRIORITY);
		}
		
		public synchronized void cancel() {
			final int NOTIFICATION = 45682;
			ProgressNotification.cancelNotify(NOTIFICATION);
			mThreadPool.getQueue().clear();
			mIsCanceled = true;
		}
		
		public synchronized boolean isRunning() {
			// A thread that died on an exception is not running, whatever the flag says.
			return mIsRunning && isAlive();
		}
		
		@Override
		public synchronized void start() {
			// The notification is posted once the thread has started. run() posts it again under
			// the same id, with text chosen by the lock file.
			super.start();
			//--> show progress in the notify bar
			final int NOTIFICATION = 45682;
            ProgressNotification.showNotify(
            		mContext, 
            		NOTIFICATION, 
            		R.drawable.notification_download, 
            		"Pre-downloading Headlines", 
            		"Prepare Downloading...", 
            		0);
		}

		@Override
		public void run() {

			ChannelManager channelManager = new ChannelManager(mContext);
			HeadlineManager headlineManager = new HeadlineManager(mContext);
			//--> get all channels
			final int[] CHANNELS_ID = channelManager.listChannelId();
			String firstContent;
			
			// The lock file is removed only at the end of a full pass, so finding it means the
			// last pass stopped early.
			if ( Predownloader.existsPredownLockFile(mContext) ) {
				firstContent = new String("Continue Downloading...");
			} else {
				firstContent = new String("Prepare Downloading...");
			}
			
			//--> re-create the lock file
			Predownloader.createPredownLockFile(mContext);
			
			//--> show progress in the notify bar
            final int NOTIFICATION = ProgressNotification.showNotify(
            		mContext, 
            		45682, 
            		R.drawable.notification_download, 
            		"Pre-downloading Headlines", 
                    firstContent, 
                    0);
			
			//--> get total count
			int total = 0;
			int now = 0;
			// The total used for percentages is summed over all channels before any download
			// starts.
			for ( int i = 0; i < CHANNELS_ID.length; i++ ) {
				final int CHANNEL_ID = CHANNELS_ID[i];
				total += headlineManager.getTotalHeadlinesCount(CHANNEL_ID);
			}
			
			for ( int i = 0; i < CHANNELS_ID.length; i++ ) {
				
				final int CHANNEL_ID = CHANNELS_ID[i];
				
				//--> get headlines
				final Headline[] HEADLINES = headlineManager.listHeadline(CHANNEL_ID);
			
				//--> predown each headline
				for ( int j = 0; j < HEADLINES.length ; j++ ) {
					now++;
					
					// Each stop path clears mIsRunning and the notification but leaves the lock
					// file, so the next pass reports continuing.
					if ( mIsCanceled ) {
						mIsRunning = false;
						ProgressNotification.cancelNotify(NOTIFICATION);
						return;
					}
					
					//--> check wifi
					if ( Configer.isPreDownloadWifiOnly() ) {
						// Checked for each headline, so a dropped wifi connection stops the pass
						// before the next submission.
						final boolean CONNECTED = Authentication.isWifiConnected(mContext);
						if ( !CONNECTED ) {
							mIsRunning = false;
							WifiErrorNotification.showNotify(Constant.gAppContext);
							ProgressNotification.cancelNotify(NOTIFICATION);
							return;
						}
					}
					
					//--> check cache
					if ( StorageControl.hasCacheOverload() ) {
						mIsRunning = false;
						OverloadNotification.showNotify(Constant.gAppContext);
						ProgressNotification.cancelNotify(NOTIFICATION);
						return;
					}
					
					// now is counted before the stop checks. With a total of 40, the tenth
					// headline shows 10*100/40 = 25 %, and a total of 0 shows 100.
					int percentage = 100;
					if ( total > 0 ) {
						percentage = now * 100 / total;
					}
					String msg = "Downloading...";
					if ( HEADLINES[j].getTitle() != null ) {
						msg += HEADLINES[j].getTitle();
					}
					//--> update the notification
					ProgressNotification.setNotifyInfo(NOTIFICATION, -1, null, msg, percentage);
					
					// The FutureTask result is fixed at true, and HtmlDownloader's own success
					// flag is not read here.
					final FutureTask<Boolean> HEADLINE_DOWNLOADER = new FutureTask<Boolean>(new HtmlDownloader(headlineManager, HEADLINES[j]), true);

					// When all three pool threads are busy, CallerRunsPolicy runs the task on this
					// thread, which blocks the loop until that download finishes.
					mThreadPool.execute(HEADLINE_DOWNLOADER);
					
					ThreadUtil.sleepWithOutException(DELAY_BETWEEN_EXECUTE);
				}
			}
			
			//--> wait until all the task is completed.
			mThreadPool.waitUntilNoTask();
			// Reached only after waitUntilNoTask returns, so the lock file is removed only after a
			// completed pass.
			mIsRunning = false;
			ProgressNotification.cancelNotify(NOTIFICATION);
			Predownloader.removePredownLockFile(mContext);
		
		}
		
	}

	
	private static class PreDownloaderThreadPool extends ThreadPoolExecutor {
		
		/**
		 * Tasks are recorded when a pool thread starts them. Tasks run on the submitting thread by
		 * CallerRunsPolicy skip beforeExecute and are never listed, but they have finished before
		 * execute returns.
		 */
		private ArrayList<FutureTask> mTaskList = new ArrayList<FutureTask>();
		
		public PreDownloaderThreadPool() {
			// Keep-alive is 0 s with a SynchronousQueue. execute hands each task straight to an
			// idle or new thread, up to MAX_THREAD, and otherwise falls back to CallerRunsPolicy.
			super(
					MIN_THREAD, 
					MAX_THREAD, 
					0L, 
					TimeUnit.SECONDS, 
			        new SynchronousQueue<Runnable>(),                                       
			        new ThreadPoolExecutor.CallerRunsPolicy());
		}
		
		/**
		 * Waits on every task recorded in beforeExecute, retrying get() after an interrupt until
		 * that task finishes.
		 */
		public void waitUntilNoTask() {
			while (  mTaskList != null && mTaskList.size() > 0 ) {
				// Takes the oldest entry each time and removes it after get() returns, so the loop
				// ends once every listed task has completed.
				final FutureTask LAST_TASK = mTaskList.get(0);
				while ( true ) {
					try {
						LAST_TASK.get();
						break;
					} catch (InterruptedException e2) {
						continue;
					} catch (Exception e2) {
						// A task that threw or was cancelled has finished too.
						break;
					}
				}
				mTaskList.remove(LAST_TASK);
			}
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			if ( r != null && t != null ) {
				super.beforeExecute(t, r);
				//--> set the thread's priority
				t.setPriority(THREAD_PRIORITY);
				if ( r instanceof FutureTask ) {
					mTaskList.add((FutureTask)r);
				}
			}
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			// An entry is removed here only when t is non-null. Tasks that end normally stay
			// listed until waitUntilNoTask removes them.
			if ( r != null && t != null ) {
				super.afterExecute(r, t);
				if ( r instanceof FutureTask ) {
					mTaskList.remove((FutureTask)r);
				}
			}
		}
		
	}

}

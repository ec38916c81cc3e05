package com.velnorel.android.rss.service;

import android.content.Context;

import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.notifications.HeadlineNotification;
import com.velnorel.android.rss.util.ThreadUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This controller is Singleton. Using it by the way like this
 * {@link CycleRefreshContorller#startCycleRefresh(Context)} 
 */
public class CycleRefreshContorller {
	/**
	 * Shared static state. Only the context from the first startCycleRefresh call is ever used.
	 */
	private static Context mContext = null;	
	private static ChannelManager mChannelManager = null;
	private static final CycleRefreshThread mRefreshThread = new CycleRefreshThread();
	/**
	 * A set, so registering the same listener twice has no effect. Listeners are called on
	 * CycleRefreshThread, not on the caller's thread; the copy-on-write set lets callers register
	 * while the thread iterates.
	 */
	private static final Set<BackgroundRefreshListener> mBackgroundRefreshListeners = new CopyOnWriteArraySet<BackgroundRefreshListener>();
	private static ChannelFilter mChannelFilter = null;
	
	/**Singleton method, using it by the way like this <br/>
	 * <code>&nbsp;&nbsp;startCycleRefresh(context);</code>
	 * <p/>
	 * Start this thread when it have not been started. Or do nothing<br/>
	 * Following is how to use {@link BackgroundRefreshListener}
	 * <p/>
	 * for example in Activity.onStart() in some Activity.<br/>
	 * 		CycleRefreshContorller.registerBackgroundRefreshListener(this);<br/>
	 * then in onStop()<br/>
	 * 		CycleRefreshContorller.unregisterBackgroundRefreshListener(this);<br/> 
	 */	
	public static void startCycleRefresh(Context context) {
		if (mChannelManager == null) {
			mContext = context;
			mChannelManager = new ChannelManager(context);
		}

		// A Thread object can be started only once; this check keeps repeated calls from starting
		// it again.
		if (mRefreshThread.isAlive() == false) {
			mRefreshThread.start();
		}  		
	}
	
	public static void setChannelFilter(ChannelFilter fileter) {
		mChannelFilter = fileter;
	}
	
	public static void registerBackgroundRefreshListener(
			BackgroundRefreshListener listener) {
		mBackgroundRefreshListeners.add(listener);
	}
	
	public static void unregisterBackgroundRefreshListener(
			BackgroundRefreshListener listener) {
		mBackgroundRefreshListeners.remove(listener);
	}
	
	private static void notifyRefreshStart(int channelId) {
		Debugger.print("refresh channel " + channelId + " start");
		notifyChannelRefresh(channelId, true);
	}
	
	private static void notifyRefreshFinish(int channelId) {
		Debugger.print("refresh channel " + channelId + " finish");
		notifyChannelRefresh(channelId, false);
	}
	
	/**
	 * Called from the refresh thread for every channel that is not filtered out.
	 */
	private static void notifyChannelRefresh(int channelId, boolean isStart) {
		Iterator<BackgroundRefreshListener> iterator =
				mBackgroundRefreshListeners.iterator();
		
		for (; iterator.hasNext();) {
			BackgroundRefreshListener listener = iterator.next();
			if (isStart) {
				listener.onStart(channelId);
			} else {
				listener.onFinish(channelId);
			}
		}
	}
	
	/**Refresh every Channels delegate by {@link ChannelRefreshController} when 
	 * {@link Configer#getRefreshPeriod()} over 0
	 * <p/> 
	 */
	private static class CycleRefreshThread extends Thread {
		private final long TIEM_DETECT = 5 * 1000;	//interval between checks, in milliseconds
		
		public CycleRefreshThread() {
			super("CycleRefreshThread");
			this.setPriority(Thread.MIN_PRIORITY);
		}
		
		@Override
		public void run() {
			this.setPriority(Thread.MIN_PRIORITY);
			// Starting at -TIEM_DETECT fails the wait check below, so the first pass refreshes at
			// once. With a period of 60000, the counter then climbs from 0 by 5000 per sleep.
			// Counting the sleep after the pass, that gives about 65 s between passes, plus the
			// time the pass takes.
			long lastRefreshTime = -TIEM_DETECT;	//time passed since the last refresh
			while (true) {
				//get latest the time of refreshing
				long refreshTime = Configer.getRefreshPeriod();
				long pass = refreshTime - lastRefreshTime;
				Debugger.print("CycleRefreshThread", "Waiting For Refresh" + pass / 1000);
				//refreshtime <= 0, if do not auto refresh, test time and loop
				if (refreshTime <= 0) {
					// lastRefreshTime is not reset here, so when refreshing is enabled again the
					// count continues where it stopped.
					ThreadUtil.sleepWithOutException(TIEM_DETECT);
					continue;
				}
				
				//test time if refresh
				if (lastRefreshTime > -TIEM_DETECT && lastRefreshTime < refreshTime) {
					ThreadUtil.sleepWithOutException(TIEM_DETECT);
					lastRefreshTime += TIEM_DETECT;
					continue;
				}
								
				//refresh
				lastRefreshTime = 0;
				Debugger.print("CycleRefreshThread", "Refreshing Channels");
				int[] channelIds = mChannelManager.listChannelId();
				for (int i = 0; i < channelIds.length; i++) {
					
					// Checked again per channel so that turning refresh off stops a pass partway.
					// The headline notification below is still shown.
					if (Configer.getRefreshPeriod() <= 0) {
						break;
					}
					
					int currentChannel = channelIds[i];
					// A filter returning true skips the channel.
					if (mChannelFilter != null && mChannelFilter.filter(currentChannel)) {
						continue;
					}
					
					notifyRefreshStart(currentChannel);
					//refresh a channel
					try {
						// Runs synchronously on this thread, not through the pool, so channels
						// refresh one at a time.
						new ChannelRefreshController(mContext, currentChannel).run();
					} catch (Exception e) {
						// Caught so the finish notification is still sent and the remaining
						// channels still refresh.
						Debugger.print(e.toString());
					}

					notifyRefreshFinish(currentChannel);
				}
				//show notifications when refresh finished.
				new HeadlineNotification(mContext).showNewHeadlines();
				//next time start.
				ThreadUtil.sleepWithOutException(TIEM_DETECT);
			}			
		}
	}
	
	public static interface ChannelFilter {
		/**
		 * Return true to skip the channel. The refresh loop passes its int IDs here widened to
		 * long.
		 */
		public boolean filter(long channelId);
	}
	public static interface BackgroundRefreshListener {
		public void onStart(int channelId);
		public void onFinish(int channelId);
	}	
}

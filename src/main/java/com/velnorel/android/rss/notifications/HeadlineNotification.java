/*
 * Adds up the unread headline counts across every channel id. When the total is above zero, it
 * posts one news notice that a daemon Timer removes after 30 seconds. All notices use one id, so a
 * newer notice replaces the one already shown.
 */
package com.velnorel.android.rss.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.HeadlineManager;

import java.util.Timer;
import java.util.TimerTask;

public class HeadlineNotification  {
	private static final int NOTIFYCATION_ID = 45645422;
	private static final long TIMEOUT_NOTIFY = 30000;
	private NotificationManager mNotificationManager = null;
	private Timer mTimer = null;
	private Context mContext = null;
	public HeadlineNotification(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The argument true makes the timer thread a daemon, so the timer never keeps the process
		// alive by itself.
		mTimer = new Timer(true);
	}
	public void showNewHeadlines() {
		HeadlineManager hm = new HeadlineManager(mContext);
		ChannelManager cm = new ChannelManager(mContext);
		int[] cids = cm.listChannelId();
		int count = 0;
		for (int cid : cids) {
			// Channels with no unread headlines add 0, so an empty channel list leaves count at 0
			// and nothing is shown.
			count += hm.getUnReadHeadlinesCount(cid);
		}
		if (count > 0) {
			String temp = mContext.getString(R.string.notification_news);
			// The resource text's [COUNT] placeholder becomes the total; for example, 3 and 4
			// unread in two channels give "7".
			temp = temp.replace("[COUNT]", String.valueOf(count));
			showNotify(mContext.getResources().getString(R.string.news)
					, temp 
					, TIMEOUT_NOTIFY
					);
		}
	}
    public void showNotify(String title, String message, long timeout) {   
        try {
        	// The previous notice is removed first, and any exception from cancel is swallowed so
        	// it cannot stop the new notice from being posted.
        	mNotificationManager.cancel(NOTIFYCATION_ID);
        } catch (Exception e) {
        }
        Notification notification = new Notification(R.drawable.notification, null, System.currentTimeMillis());    
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, null, 0);    
        notification.setLatestEventInfo(mContext, title, message, contentIntent);
        mNotificationManager.notify(NOTIFYCATION_ID, notification);
        // After timeout ms the notice is removed. The Timer stays usable for a later showNotify.
        mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mNotificationManager.cancel(NOTIFYCATION_ID);
				cancel();
			}
        }
        , timeout
        );
    }
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	// When this object is garbage-collected, the notice it may have shown is removed as well.
    	mNotificationManager.cancel(NOTIFYCATION_ID);
    }
}

/*
 * Posts plain notifications and schedules each one's removal after a timeout, using one shared
 * single-thread scheduler. The shorter overloads fill in DEFAULT_TIMEOUT and a random id, and all
 * of them end in the six-argument form. That form posts the notice and then schedules a
 * CancelNotifycationRequest, which cancels the same id through the same NotificationManager.
 */
package com.velnorel.android.rss.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimeOutNotification {
	/**
	 * In milliseconds, so 15 seconds.
	 */
	public static final long DEFAULT_TIMEOUT = 15000;
	private final static ScheduledThreadPoolExecutor mScheduledPool
							= new ScheduledThreadPoolExecutor(1);
	private final static Random mRandom = new Random();
	private TimeOutNotification(Context context) {
	}
	public static void showNotify(Context context, int icon, String title, String message) {
		showNotify(context, icon, title, message, DEFAULT_TIMEOUT);
	}
	public static void showNotify(Context context, int icon, String title, String message, long timeout) {
		// A random int can match an id already shown, in which case the new notice replaces that
		// one.
		int notifyId = mRandom.nextInt();
		showNotify(context, notifyId, icon, title, message, timeout);
	}
	public static void showNotify(Context context, int id, int icon, String title, String message, long timeout) {
		// A null context posts nothing and schedules nothing.
		if (null != context) {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, null, System.currentTimeMillis());
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, null, 0);
	        notification.setLatestEventInfo(context, title, message, contentIntent);
			nm.notify(id, notification);
			mScheduledPool.schedule(new CancelNotifycationRequest(nm, id)
	        , timeout
	        , TimeUnit.MILLISECONDS
	        );
		}
	}
	
	/**
	 * Holds the manager and id captured at show time, so the delayed cancel acts on exactly that
	 * notice.
	 */
	private static class CancelNotifycationRequest implements Runnable {
		private final NotificationManager mNotificationManager;
		private final int mNotifycationId;
		public CancelNotifycationRequest(NotificationManager manager, int notificationId) {
			mNotifycationId = notificationId;
			mNotificationManager = manager;
		}
		@Override
		public void run() {
			if (mNotificationManager != null) {
				mNotificationManager.cancel(mNotifycationId);
			}
		}
	}
}

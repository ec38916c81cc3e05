/*
 * Keeps progress notices whose content is the custom progress layout. Each Notification is stored
 * in a static map by id, so later calls can change its icon, texts or percentage and repost it
 * under the same id. showNotify must run first for an id: it caches the NotificationManager that
 * setNotifyInfo and cancelNotify need, and it adds the map entry they look up.
 */
package com.velnorel.android.rss.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import com.velnorel.android.rss.R;

import java.util.HashMap;
import java.util.Random;

public class ProgressNotification {
	/**
	 * Returned by showNotify when nothing was posted, so a caller using 0 as a real id cannot tell
	 * success from failure.
	 */
	public static final int INVALID_NOTIFY_ID = 0;
	private final static Random mRandom = new Random();
	private final static HashMap<Integer, Notification> mNotifyMap = new HashMap<Integer, Notification>();
	private static NotificationManager mNotifyManager = null;
	// no need to construct a instance
	private ProgressNotification() {
	}
	
	public static int showNotify(Context context, int id, int icon, String title, String message, int accessory) {
		// On success the caller's id is returned unchanged.
		int ret = id;
		if (context == null) {
			// return a null id
			ret = INVALID_NOTIFY_ID;
		} else {
			if (mNotifyManager == null) {
				mNotifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			if (mNotifyManager == null) {
				ret = INVALID_NOTIFY_ID;
			} else {
				Notification notification = new Notification(icon, null, System.currentTimeMillis());    
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, null, 0);    
		        notification.setLatestEventInfo(context, title, message, contentIntent);
		        
		        notification.contentView = new RemoteViews(context.getPackageName(),
                        R.layout.progress);
		        // The bar's maximum is 100, so accessory is a percentage shown as a determinate
		        // bar.
		        notification.contentView.setProgressBar(android.R.id.progress, 100, accessory, false);
		        notification.contentView.setTextViewText(android.R.id.title, title);
		        notification.contentView.setTextViewText(android.R.id.message, message);
		        // put replaces any notice stored earlier under the same id.
		        mNotifyMap.put(id, notification);
		        mNotifyManager.notify(id, notification);
			}
		}
        return ret;
	}
	public static boolean setNotifyInfo(int id, int icon, String title, String message, int accessory) {
		boolean ret = false;
		if (mNotifyMap != null && mNotifyManager != null) {
			Notification notification = mNotifyMap.get(id);
			if (notification != null && notification.contentView != null) {
				// Each argument has a "leave unchanged" value: an icon of 0 or less, a null title
				// or message, or a negative accessory. For example, setNotifyInfo(id, 0, null,
				// null, 40) only moves the bar to 40%.
				if (icon > 0) {
					notification.icon = icon;
				}
				if (title != null) {
					notification.contentView.setTextViewText(android.R.id.title, title);
				}
				if (message != null) {
					notification.contentView.setTextViewText(android.R.id.message, message);
				}
				if (accessory >= 0) {
					notification.contentView.setProgressBar(android.R.id.progress, 100, accessory, false);
				}
				// Reposting under the same id updates the shown notice in place. The method
				// returns false when the id was never shown or has been cancelled.
				mNotifyManager.notify(id, notification);
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * Before the first successful showNotify the manager is null, so this call does nothing.
	 */
	public static void cancelNotify(int id) {
		if (mNotifyMap != null && mNotifyManager != null) {
			mNotifyMap.remove(id);
			mNotifyManager.cancel(id);
		}
	}
}

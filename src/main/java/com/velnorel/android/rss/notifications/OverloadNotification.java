/*
 * Shows a fixed-id overload warning through TimeOutNotification, which removes it after
 * DEFAULT_TIMEOUT (15 seconds). cancelNotify lets callers remove it sooner by the same id.
 */
package com.velnorel.android.rss.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.velnorel.android.rss.R;

public class OverloadNotification {
	private static final int NOTIFY_ID = 46456;
	private static boolean mHasNotified = false;
	public static void showNotify(Context context) {
		// context must be non-null here, because getResources runs before TimeOutNotification
		// makes its own null check.
		TimeOutNotification.showNotify(
					context
					, NOTIFY_ID
					, R.drawable.notification_failed
					, context.getResources().getString(R.string.notification_overload_title)
					, context.getResources().getString(R.string.notification_overload_message)
					, TimeOutNotification.DEFAULT_TIMEOUT
					);
	}
	public static void cancelNotify(Context context) {    
	    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);   
	    notificationManager.cancel(NOTIFY_ID);
	}
}

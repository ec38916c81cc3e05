/*
 * Shows the Wi-Fi error notice through TimeOutNotification with its default 15-second timeout, and
 * cancels it, both under the fixed id 95654.
 */
package com.velnorel.android.rss.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.velnorel.android.rss.R;

public class WifiErrorNotification {
	private static final long MIN_NOTIFY_INTERVAL = 0;
	private static long mLastNotify = 0;

	public static void showNotify(Context context) {
		// MIN_NOTIFY_INTERVAL is 0 and mLastNotify stays 0, so the interval test below passes on
		// every call.
		long current = System.currentTimeMillis();
		// make a minumum interval of notification
		if (current - mLastNotify >= MIN_NOTIFY_INTERVAL) {
			// context must be non-null, because getResources runs before TimeOutNotification
			// checks it.
			TimeOutNotification.showNotify(
					context
					, 95654
					, R.drawable.notification_failed
					, context.getResources().getString(R.string.notification_wifi_error_title)
					, context.getResources().getString(R.string.notification_wifi_error_message)
					, TimeOutNotification.DEFAULT_TIMEOUT
					);
		}
	}

	public static void cancelNotify(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// This must be the same number showNotify uses, or the cancel would not find the notice.
		notificationManager.cancel(95654);
	}
}

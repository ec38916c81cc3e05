/*
 * Shows and cancels one fixed-id notice through IntentNotification, with the notification_not_htc
 * text and a null intent. Because the id never changes, showing it again replaces the earlier
 * notice.
 */
package com.velnorel.android.rss.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.velnorel.android.rss.R;

public class HTCPhoneFoundErrorNotification extends IntentNotification {
	private static final int NOTIFYCATION_ID = 545455;
	public static void showNotify(Context context) {
		if (context != null) {
			IntentNotification.showNotify(
					context
					, NOTIFYCATION_ID
					, R.drawable.notification_refused
					, "RSS Reader"
					, context.getString(R.string.notification_not_htc)
					, null
					);
		}
	}
	/**
	 * Unlike showNotify, this method has no null check, so context must be non-null.
	 */
	public static void cancelNotify(Context context) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFYCATION_ID);
	}
	
}

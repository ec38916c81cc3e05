/*
 * Posts a notification under the caller's id that opens the given intent when tapped.
 * FLAG_AUTO_CANCEL removes the notification once it is tapped. A null context makes the call do
 * nothing.
 */
package com.velnorel.android.rss.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class IntentNotification {
	public static void showNotify(Context context, int id, int icon, String title, String message, Intent intent) {
		if (null != context) {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(icon, null, System.currentTimeMillis());
			// Every call passes request code 0 and flags 0 to getActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.setLatestEventInfo(context, title, message, contentIntent);
			nm.notify(id, notification);
		}
	}
}

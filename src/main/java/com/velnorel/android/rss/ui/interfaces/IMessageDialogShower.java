/*
 * Contract for a host that shows a message dialog with a title, icon URL, message and optional OK
 * and cancel actions, and later removes it.
 */
package com.velnorel.android.rss.ui.interfaces;

import android.content.DialogInterface;

public interface IMessageDialogShower {
	public boolean showMessageDialog(int titleId, String iconUrl,
			String message, String okString,
			DialogInterface.OnClickListener okOnClickListener,
			String cancelString,
			DialogInterface.OnClickListener cancelOnClickListener);

	public void removeMessageDialog();
}

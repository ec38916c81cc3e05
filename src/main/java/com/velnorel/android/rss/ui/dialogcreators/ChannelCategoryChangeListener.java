/*
 * When the dialog button is pressed, moves a channel to the category picked in a spinner and saves
 * it through the creator's channel manager, reporting the outcome in a toast.
 */
package com.velnorel.android.rss.ui.dialogcreators;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.Toast;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Category;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.debug.Debugger;

class ChannelCategoryChangeListener implements DialogInterface.OnClickListener {

	final ChannelDialogCreator creator;
	final Spinner  spinner;
	final Category[] categories;
	final Channel channel;
    final String noChangeAlert;

	ChannelCategoryChangeListener(ChannelDialogCreator creator,
			final Spinner spinner, final Category[] categories,
			final Channel channel, final String noChangeAlert) {

		this.creator = creator;
		this.spinner = spinner;
		this.categories = categories;
		this.channel = channel;
		this.noChangeAlert = noChangeAlert;
	}
	public void onClick(DialogInterface dialog, int which) {
		try {
			int pos = spinner.getSelectedItemPosition();
			// The categories array must follow the spinner's order. With nothing selected the
			// position is -1, and the lookup throws into the failure toast.
			int categoryId = categories[pos].getCategoryId();

			if (categoryId == channel.getParentId()) {
				Toast.makeText(creator.mContext, noChangeAlert, Toast.LENGTH_LONG).show();
			} else {
				// The parent id is set before the update, so if the update throws, this channel
				// object keeps the new id even though the failure toast shows.
				channel.setParentId(categoryId);
				creator.mChannelManager.updateChannel(channel);
				Toast.makeText(creator.mContext, R.string.dialog_msg_channel_changecategorysuc, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(creator.mContext, R.string.dialog_msg_channel_changecategoryfailed, Toast.LENGTH_SHORT).show();
			Debugger.print(e);
		}
	}
}

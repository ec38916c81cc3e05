/*
 * Queues a channel's headline image download on the executor from NewsService, and broadcasts icon
 * changes.
 */
package com.htc.patch;

import android.content.Context;
import android.content.Intent;

import com.htc.wrapper.NewsService;

import java.util.concurrent.ThreadPoolExecutor;

public class HtcPatch {

	private Context mContext = null;

	public HtcPatch(Context context) {
		super();
		this.mContext = context;
	}

	public void downloadHeadlinesImage(int channel_id) {
		ThreadPoolExecutor executor = NewsService.getImageDownloadExecutor();
		// With no executor the request is dropped silently.
		if (null != executor) {
			executor.execute(new HeadlineImageRunnable(mContext, channel_id));
		}
	}

	
	public void notifyChannelIconUpdate(int channelId, String iconPath) {
		// Receivers read the channelId and iconPath extras.
		Intent intent = new Intent("com.htc.news.INTENT_ICON_UPDATE");
		intent.putExtra("channelId", channelId);
		intent.putExtra("iconPath", iconPath);
		this.mContext.sendBroadcast(intent);
	}
}

package com.velnorel.android.rss.service;

import com.velnorel.android.rss.service.IRSSReaderServiceCallback;

interface IRSSReaderService {
	boolean cancelTask(int taskId);
	int startExportOPML(String path, in int[] channels);
	int startImportOPML(int categoryId, String filepath);
	int startSearchChannelOnline(String keyword, int type);
	int startAddChannelByUrl(int categoryId, String rssURL);
	int startRefreshChannel(int channelId);
	long getBackRefreshingChannelId();
	void registerCallback(IRSSReaderServiceCallback cb);
	void unregisterCallback(IRSSReaderServiceCallback cb);
}

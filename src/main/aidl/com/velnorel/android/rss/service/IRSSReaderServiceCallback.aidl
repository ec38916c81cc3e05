package com.velnorel.android.rss.service;

interface IRSSReaderServiceCallback {
	void onResult(int taskId, int resultId, String message);
	void onSearchRecvedOne(int taskId, String siteName, String site, String description);
	Map onAuthURL(int taskId, String addr);
}

package com.htc.wrapper;

interface IROSECallback {
	void onInitComplete(int status);
	void onChannelReceive(int taskId, int status);
	void onChannelRefresh(int taskId, int status);
	void onOPMLResult(int taskId, int status);
	void onSearchRecvedResult(int taskId, int status);
	void onSearchRecvedOne(int taskId, String title, String link, String description);
}

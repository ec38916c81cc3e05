package com.htc.wrapper;

import android.os.Bundle;
import com.htc.wrapper.IROSECallback;

interface IROSE {
	int AddChannel(IROSECallback call, String channel_url);
	int RefreshChannel(IROSECallback call, int channel_id);
	int[] getRefreshChannelIdList();
	int getRefreshingChannelId();
	boolean stopRefreshChannel(int channel_id);
	boolean cancelTask(int task_id);
	Bundle[] GetChannels(int count);
	Bundle[] GetHeadlines(int channel_id, int counts, String filters);
	int GetInfo(int TYPE, int id, String name);
	boolean DeleteChannel(int channel_id);
	boolean DeleteHeadline(int headline_id);
	boolean SetInfo(int TYPE, int id, int intvalue, String stringvalue);
	boolean AddTagMap(String tagname, int headline_id);
	boolean DeleteTagMap(String tagname, int headline_id);
	String[] GetTagsOrKeywords(int type, int headline_id);
	boolean DeleteKeywordMap(String keyword, int headline_id);
	int startExportOPML(IROSECallback call, String file_path, in int[] channelSets);
	int startImportOPML(IROSECallback call, String file_path);
	int searchFeed(IROSECallback call, String keyword, int from);
	void Init(IROSECallback c);
	void Unbind();
	boolean addPreinstallChannel(int channelid);
	void preInstall(String filePath);
	boolean AddChannelInternal(String title, String url, String description);
	void insertPreinstallChannel(String title, String url, String category, String logo);
}

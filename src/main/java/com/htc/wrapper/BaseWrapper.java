/*
 * Contract for a feed back end: adding or refreshing channels with a callback, reading channels
 * and headlines, and cancelling tasks by id.
 */
package com.htc.wrapper;

import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.Headline;

public interface BaseWrapper {

	public int AddChannel(IROSECallback call, String channel_url);
	public int RefreshChannel(IROSECallback call, int channel_id);
	public Channel[] getChannels(int count);
	public Headline[] getHeadlines(int channel_id, int count, String key);
	public boolean cancelTask(int id);	
}

/*
 * Refreshes one stored channel. The constructor loads the channel by ID and passes its URL,
 * credentials, description and ID to the base class, which fetches and parses the feed. onWorking
 * marks the channel as refreshing around the parse and clears the mark on every path, including
 * cancel. After a parse, onGetChannelInfo checks that the channel still exists, fetches an icon if
 * it has none, inserts new headlines, updates the counts and starts headline image downloads
 * through the helper built in the constructor.
 */
package com.velnorel.android.rss.service;

import android.content.Context;

import com.htc.HtcDebugger;
import com.htc.patch.HtcPatch;
import com.htc.util.HtcConstant;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.util.List;

public class ChannelRefreshController extends AbstractChannelOnlineContorller {
	private Channel mChannel = null;
	private ChannelManager mChannelManager = null;
	private HeadlineManager mHeadlineManager = null;

	public interface OnHeadlineReceivedListener {
		void onHeadlineReceived(Headline headline);
	}

	private OnHeadlineReceivedListener mOnHeadlineReceivedListener = null;
	private HtcPatch mHtcPatch = null;

	public ChannelRefreshController(Context context, int channelID) {
		// The null URL and credentials are replaced below when the channel is found; if it is not
		// found, the URL stays null.
		super(null, null, null);

		setAPPContext(context);
		mChannelManager = new ChannelManager(context);
		mHeadlineManager = new HeadlineManager(context);
		if (mChannelManager != null) {
			mChannel = mChannelManager.getChannel(channelID);
		}

		if (mChannel != null) {
			String url = mChannel.getChannelURL();
			String des = mChannel.getDescription();
			String user = mChannel.getUsername();
			String pass = mChannel.getPassword();
			setDefaultPass(pass);
			setChannelURL(url);
			setDefaultName(user);
			setRefreshChannelID("" + channelID);
			setDes(des);
		}

		mHtcPatch = new HtcPatch(context);
	}

	public long getChannelID() {
		// Returns -1 when no channel was found for the given ID.
		return mChannel != null ? mChannel.getChannelId() : -1;
	}

	public void setOnHeadlineReceivedListener(
			OnHeadlineReceivedListener listener) {
		mOnHeadlineReceivedListener = listener;
	}

	public interface OnRefreshStartListener {
		void onRefreshStart(long channelID);
	}

	private OnRefreshStartListener mOnRefreshStartListener = null;

	public void setOnRefreshStartListener(OnRefreshStartListener listener) {
		mOnRefreshStartListener = listener;
	}

	@Override
	protected void onCanceled() {
		mChannelManager.setChannelRefreshing((int) this.getChannelID(), 0);
	}

	@Override
	protected void onWorking() {

		if (mChannelManager == null || mHeadlineManager == null) {
			mChannelManager.setChannelRefreshing((int) this.getChannelID(), 0);
			notifyResult(ResultWrapper.ERROR_UNKOWN);
		} else {
			if (mChannel == null) {
				mChannelManager.setChannelRefreshing((int) this.getChannelID(),
						0);
				notifyResult(ResultWrapper.ERROR_UNKNOWN_CHANNEL);
			} else {

				if (mOnRefreshStartListener != null) {
					mOnRefreshStartListener.onRefreshStart(getChannelID());
				}

				// State 2 holds while the base parse runs; the line after sets it back to 0 once
				// parsing returns, whatever the result.
				mChannelManager.setChannelRefreshing((int) this.getChannelID(),
						2);
				super.onWorking();

				mChannelManager.setChannelRefreshing((int) this.getChannelID(),
						0);
			}
		}
	}

	@Override
	protected boolean onGetChannelInfo(SyndFeed feed, String user, String pass) {
		boolean bResult = false;
		// False when cancelled or when the channel was deleted after construction, so nothing is
		// written for a removed channel.
		if (needRefresh(mChannel.getChannelId())) {

			if (!isCanceled()) {
				// If the channel has no icon, download its channel icon
				if (mChannel.getIcon() == null
						|| mChannel.getIcon().length() == 0) {

					String icon = AddChannelByUrlController.downIcon(feed,
							mChannel.getChannelId());
					// downIcon falls back to the remote URL on failure, so the prefix test keeps
					// only a file saved under the feed_icon folder.
					if (icon != null
							&& icon.startsWith(HtcConstant.NEWS_DOWNLOAD_PATH + "/feed_icon/")) {
						// only a locally saved icon in the /feed_icon path is used
						HtcDebugger.Say_Eng("channel icon update:" + icon);
						mChannel.setIcon(icon);
						mChannelManager.updateChannel(mChannel);
						mHtcPatch.notifyChannelIconUpdate(
								mChannel.getChannelId(), icon);
					}
				}
				AddHeadlineByEntries(feed.getEntries());
				mHtcPatch.downloadHeadlinesImage(mChannel.getChannelId());
				bResult = true;
			}
		}

		return bResult;
	}

	private void AddHeadlineByEntries(List<SyndEntry> entries) {
		int maxHeadline = Configer.getHeadlinePerChannel();
		int channelId = mChannel.getChannelId();
		HeadlineAdder adder = new HeadlineAdder(mHeadlineManager, channelId);
		int addCount = adder.insert(entries);
		int allCount = mHeadlineManager.getTotalHeadlinesCount(channelId);
		int unReadCount = mHeadlineManager.getUnReadHeadlinesCount(channelId);

		// For example, with a limit of 50, a total of 45, 10 unread and 8 added, the total becomes
		// 53 and is capped at 50. Unread becomes 18, which is within the total.
		allCount += addCount;
		unReadCount += addCount;

		allCount = allCount < maxHeadline ? allCount : maxHeadline;

		unReadCount = unReadCount < allCount ? unReadCount : allCount;

		mChannelManager.updateChannelCount(channelId, allCount, unReadCount);

		if (mChannel != null) {
			// The row is read again so the save below starts from current data rather than the
			// copy loaded in the constructor.
			Channel channel = mChannelManager.getChannel(mChannel.getChannelId());
			if (channel == null) {
				// The channel was deleted while its headlines were added.
				return;
			}
			mChannel = channel;
			mChannel.setLastModifyTime(System.currentTimeMillis());
		}
		mChannelManager.updateChannel(mChannel);
	}

	private boolean needRefresh(int channelID) {
		if (isCanceled())
			return false;

		boolean existed = mChannelManager.isChannelExist(channelID);

		return existed;

	}
}

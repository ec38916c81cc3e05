/*
 * Adds a new channel from a feed URL. It rejects URLs that are already stored and refuses when the
 * channel limit is reached, then lets the base class fetch and parse the feed. After a successful
 * parse, onGetChannelInfo inserts the channel row, reads it back to get its ID, saves the feed
 * icon and inserts the feed's entries as headlines. downIcon is static and is also used by the
 * refresh controller.
 */
package com.velnorel.android.rss.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.htc.util.HtcConstant;
import com.htc.util.ImageUtil;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AddChannelByUrlController extends AbstractChannelOnlineContorller {
	/**
	 * Static and written by each constructor; onGetChannelInfo reads it as the new channel's
	 * parent category.
	 */
	public static int mCategoryID = -1;

	private ChannelManager mChannelManager = null;
	private CategoryManager mCategoryManager = null;

	private Context mContext = null;

	private static final String FAILURE_IN_ADDCHANNEL = "Failure in adding channel to database.";

	public AddChannelByUrlController(Context context, int categoryID, String url) {
		super(url, null, null);
		setAPPContext(context);
		mCategoryID = categoryID;
		mChannelManager = new ChannelManager(context);
		mCategoryManager = new CategoryManager(context);
		mContext = context;
	}

	@Override
	protected void onWorking() {
		if (mCategoryManager == null || mChannelManager == null) {
			notifyResult(ResultWrapper.ERROR_UNKOWN);
			return;
		}
		Channel channel = mChannelManager.getChannel(getChannelURL());
		if (channel != null) {
			// channel with this URL already added
			notifyResult(ResultWrapper.ERROR_CHANNEL_EXISTED);
		} else if (mChannelManager.getChannelCount() >= Configer.getMaxChannel()) {
			// need to delete some channels, too much channels
			notifyResult(ResultWrapper.ERROR_CHANNEL_FULL);
		} else {
			setGetTitleOnly(true);
			super.onWorking();
		}
	}

	@Override
	protected boolean onGetChannelInfo(SyndFeed feed, String user, String pass) {

		String channelTitle = feed.getTitle();

		boolean bResult = false;
		if (!isCanceled()) {
			Channel channel = new Channel();
			channel.setChannelName(channelTitle);
			channel.setChannelURL(getChannelURL());
			channel.setUsername(user);
			channel.setPassword(pass);
			channel.setParentId(mCategoryID);
			channel.setLastModifyTime(System.currentTimeMillis());
			// On a failed insert the result is sent here and false is returned, so the base class
			// sends no SUCCESS.
			if (!mChannelManager.addChannel(channel)) {
				notifyResult(ResultWrapper.ERROR_UNKOWN,
						FAILURE_IN_ADDCHANNEL);
			} else {
				// Reading the row back by URL yields the ID the database assigned, which names the
				// icon file and owns the headlines.
				channel = mChannelManager.getChannel(channel.getChannelURL());
				if (channel == null) {

				} else {
					int mcID = channel.getChannelId();
					// download channel icon to SD card

					channel.setIcon(downIcon(feed, mcID));

					HeadlineAdder headlineAdder = new HeadlineAdder(
							new HeadlineManager(mContext), mcID);
					int addCount = headlineAdder.insert(feed.getEntries());
					// A new channel has no older headlines, so the inserted count is used for both
					// the total and the unread count.
					mChannelManager.updateChannelCount(mcID, addCount, addCount);

					channel.setLastModifyTime(System.currentTimeMillis());
					mChannelManager.updateChannel(channel);
					bResult = true;
				}
			}
		}

		return bResult;
	}

	/**
	 * Returns the local file path when the download completes, the image's remote URL if an
	 * exception interrupts it, and an empty string when the feed has no image. For channel 7 the
	 * file is the download path + "/feed_icon/7_icon.png"; the refresh controller keeps the icon
	 * only when the result starts with that folder.
	 */
	public static String downIcon(SyndFeed feed, int mcID) {
		// download channel icon to SD card; returns the local path,
		// or the remote URL if the download failed
		String iconUrl = null;
		if (feed != null && feed.getImage() != null) {

			SyndImage image = feed.getImage();
			InputStream inStream = null;
			OutputStream outStream = null;
			String fileName = HtcConstant.NEWS_DOWNLOAD_PATH + "/feed_icon/"
					+ mcID + "_icon.png";
			iconUrl = image.getUrl();
			String ss = HtcConstant.NEWS_DOWNLOAD_PATH + "/feed_icon/";
			File fDir = new File(ss);
			if(!fDir.exists())
				fDir.mkdirs();
			
			try {
				Bitmap bmp = null;
				URL url = new URL(iconUrl);
				URLConnection con = url.openConnection();
				inStream = con.getInputStream();
				outStream = new FileOutputStream(fileName);
				byte[] buffer = new byte[4096];
				int bytes_count = 0;
				while ((bytes_count = inStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, bytes_count);
				}

				// save the icon scaled to a fixed size
				bmp = BitmapFactory.decodeFile(fileName);
				if (bmp != null) {
					bmp = ImageUtil.Resize(bmp, HtcConstant.ICON_MAX_WIDTH, HtcConstant.ICON_MAX_HEIGHT);

					try {
						outStream.close();
					} catch (Exception e) {
					}
					outStream = new FileOutputStream(fileName);

					bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
				}
				iconUrl = fileName;
			} catch (Exception e) {
			} finally {
				try {
					inStream.close();
				} catch (Exception e) {
				}
				try {
					outStream.close();
				} catch (Exception e) {
				}
			}
		} else {
			iconUrl = "";
		}
		return iconUrl;
	}

}

package com.velnorel.android.rss.service;

import android.content.Context;
import android.os.Handler;

import com.velnorel.android.googlereader.http.DefaultHttpManager;
import com.velnorel.android.googlereader.http.HttpManager;
import com.velnorel.android.googlereader.model.authentication.ClientLoginAuthenticationManager;
import com.velnorel.android.rss.db.RssDBProvider;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.ui.SyncActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the subscriptions of a reader account into the app as channels, reporting to the
 * SyncActivity handler. The service's address is the setting (system property)
 * rss.reader.server.
 */
public class SyncDataGainer
{
	private static final String	TAG	= "RSS Reader";
	private Handler					mHander;
	
    private static final int GOOGLE_STATE_STARRED = 0;
    private static final int GOOGLE_STATE_READ = 1;
    private static final int GOOGLE_STATE_UNREAD = 2;
    
	/**
	 * Constuctor
	 */
	public SyncDataGainer(Handler handler)
	{
		mHander = handler;
	}

	/**
	 * bindHandler
	 * 
	 * @param handler
	 */
	public boolean bindHandler(Handler handler)
	{
		mHander = handler;
		return true;
	}
	
	
	
	private volatile boolean mCancelled = false;

	/**
	 * Logs in (GLOGIN_FAILED when refused), lists the subscriptions and adds each feed as a channel
	 * of the Unclassified category, then sends GAIN_SUCCESS, or GAIN_FAILED on any other failure.
	 * A cancelled gain sends nothing.
	 */
	public void gainData(Context context, String name, String password)
	{
		mCancelled = false;
		String server = System.getProperty("rss.reader.server", "https://www.google.com");
		HttpManager http = new DefaultHttpManager();
		ClientLoginAuthenticationManager login = new ClientLoginAuthenticationManager(http, server);
		login.setCredentials(new UsernamePasswordCredentials(name, password));
		int result;
		try
		{
			if (!login.login())
			{
				result = SyncActivity.GLOGIN_FAILED;
			}
			else
			{
				InputStream in = http.get(server + "/reader/api/0/subscription/list?output=json");
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b = in.read(); b >= 0; b = in.read())
				{
					body.write(b);
				}
				JSONArray subscriptions = new JSONObject(body.toString("utf-8")).getJSONArray("subscriptions");
				CategoryManager categories = new CategoryManager(context);
				categories.addCategory(RssDBProvider.UNCLASSIFIED);
				int categoryId = categories.getCategoryId(RssDBProvider.UNCLASSIFIED);
				ChannelManager channels = new ChannelManager(context);
				for (int i = 0; i < subscriptions.length() && !mCancelled; i++)
				{
					JSONObject feed = subscriptions.getJSONObject(i);
					String url = feed.getString("id").replaceFirst("^feed/", "");
					// A feed the app already has is refused by addChannel (its URL is unique).
					Channel channel = new Channel();
					channel.setChannelName(feed.optString("title", url));
					channel.setChannelURL(url);
					channel.setParentId(categoryId);
					channels.addChannel(channel);
				}
				result = SyncActivity.GAIN_SUCCESS;
			}
		}
		catch (Exception e)
		{
			result = SyncActivity.GAIN_FAILED;
		}
		if (!mCancelled && mHander != null)
		{
			mHander.sendEmptyMessage(result);
		}
	}

	public boolean cancelGain()
	{
		mCancelled = true;
		return true;
	}
}

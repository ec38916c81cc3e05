// The caller of NewsService, the phone maker's news app, can't be had here: this example does its
// part under Robolectric and no more. It binds NewsService by its action, passes an IROSECallback
// and makes the calls, printing what comes back. The feed it adds is the news search stand-in's.
// Run it with: mvn -B -ntp test -Dtest=NewsClient -Dsurefire.failIfNoSpecifiedTests=false
package com.velnorel.android.rss;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.wrapper.IROSE;
import com.htc.wrapper.IROSECallback;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class NewsClient {
	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	private IROSE mRose;

	private final IROSECallback mCallback = new IROSECallback.Stub() {
		public void onInitComplete(int status) { mEvents.add("onInitComplete " + status); }
		public void onChannelReceive(int taskId, int status) { mEvents.add("onChannelReceive " + taskId + " " + status); }
		public void onChannelRefresh(int taskId, int status) { mEvents.add("onChannelRefresh " + taskId + " " + status); }
		public void onOPMLResult(int taskId, int status) { mEvents.add("onOPMLResult " + taskId + " " + status); }
		public void onSearchRecvedResult(int taskId, int status) { mEvents.add("onSearchRecvedResult " + taskId + " " + status); }
		public void onSearchRecvedOne(int taskId, String title, String link, String description) {
			mEvents.add("onSearchRecvedOne " + title + " " + link);
		}
	};

	private void print(String call, Object result) throws InterruptedException {
		System.out.println(call + " -> " + result);
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			String event = mEvents.poll(50, TimeUnit.MILLISECONDS);
			if (event != null) {
				System.out.println("  callback " + event);
				i = 60;
			}
		}
	}

	@Test
	public void run() throws Exception {
		SearchServers.start();
		Context context = RuntimeEnvironment.getApplication();
		ActivityHost.connectService(context.getString(R.string.service));
		ActivityHost.connectService("com.htc.wrapper.newsservice");
		context.bindService(new Intent("com.htc.wrapper.newsservice"), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mRose = IROSE.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		ShadowLooper.idleMainLooper();

		mRose.Init(mCallback);
		print("Init", "");
		String feed = System.getProperty("rss.search.news") + "astronomy&output=rss";
		print("AddChannel " + feed, mRose.AddChannel(mCallback, feed));
		Bundle[] channels = mRose.GetChannels(1);
		print("GetChannels 1", Arrays.toString(channels));
		int channel = channels[0].getInt("ch_id");
		print("RefreshChannel " + channel, mRose.RefreshChannel(mCallback, channel));
		Bundle[] headlines = mRose.GetHeadlines(channel, 1, null);
		print("GetHeadlines " + channel + " 1", Arrays.toString(headlines));
		print("SetInfo 31 (read)", mRose.SetInfo(31, headlines[0].getInt("h_id"), 1, null));
		print("GetInfo 22 (unread)", mRose.GetInfo(22, channel, null));
		print("searchFeed astronomy", mRose.searchFeed(mCallback, "astronomy", 1));
		File opml = new File(context.getFilesDir(), "news.opml");
		print("startExportOPML " + opml, mRose.startExportOPML(mCallback, opml.getPath(), new int[] { channel }));
		mRose.Unbind();
		print("Unbind", "");
	}
}

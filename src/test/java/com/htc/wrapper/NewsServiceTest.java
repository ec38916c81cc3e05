/*
 * Drives the news service through its IROSE binder the way a client app would, against a local
 * FeedServer and the search servers. The callback stub turns each asynchronous result into a short
 * text event on a blocking queue. next() idles the main looper while it polls that queue, so each
 * test can assert its callbacks in order. Setup binds and initialises the service before every
 * test, and teardown unbinds it and stops the server. The tests walk through channels, headlines,
 * tags, keywords, refresh control, OPML export and import, search and preinstalled channels.
 */
package com.htc.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.wrapper.util.BundleUtil;
import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.FeedServer;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.SearchServers;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class NewsServiceTest {
	private FeedServer mServer;
	private IROSE mRose;
	// The queue is unbounded and thread-safe, so a callback added from any thread is drained by
	// next() in the order it arrived.
	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	// Each callback records only its kind and its status, or the title it found, so assertions
	// compare strings such as "channel 0". Task ids are dropped, so these events cannot tell two
	// running tasks apart.
	private final IROSECallback mCallback = new IROSECallback.Stub() {
		public void onInitComplete(int status) { mEvents.add("init " + status); }
		public void onChannelReceive(int taskId, int status) { mEvents.add("channel " + status); }
		public void onChannelRefresh(int taskId, int status) { mEvents.add("refresh " + status); }
		public void onOPMLResult(int taskId, int status) { mEvents.add("opml " + status); }
		public void onSearchRecvedResult(int taskId, int status) { mEvents.add("search " + status); }
		public void onSearchRecvedOne(int taskId, String title, String link, String description) { mEvents.add("found " + title); }
	};

	@Before
	public void bindAsTheNewsAppDoes() throws Exception {
		mServer = new FeedServer();
		SearchServers.start();
		Context context = RuntimeEnvironment.getApplication();
		// The app's own service is connected first, and the news service is then bound with an
		// Intent that carries its action.
		ActivityHost.connectService(context.getString(R.string.service));
		mRose = IROSE.Stub.asInterface(ActivityHost.connectService("com.htc.wrapper.newsservice")
				.onBind(new Intent("com.htc.wrapper.newsservice")));
		// Init must come before any other call, and setup requires its callback to report status 1
		// before a test runs.
		mRose.Init(mCallback);
		assertEquals("init 1", next());
		// This instance is built by Robolectric apart from the connected one, so the check runs
		// the service's own onBind with an empty Intent.
		assertNull("a bind by component alone, with no action, gets no binder",
				org.robolectric.Robolectric.buildService(NewsService.class).create().get().onBind(new Intent()));
	}

	@After
	public void unbind() throws Exception {
		mRose.Unbind();
		mServer.close();
	}

	// A callback gets up to 400 rounds of idling the main looper and then waiting 50 ms, about 20
	// seconds in all. Idling first lets callbacks posted to the main thread run before the poll,
	// and an AssertionError is thrown if nothing arrives.
	private String next() throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			String event = mEvents.poll(50, TimeUnit.MILLISECONDS);
			if (event != null) {
				return event;
			}
		}
		throw new AssertionError("no callback came");
	}

	// Finds a channel id by its feed URL in the list that GetChannels(1) returns. A result of -1
	// means no channel has that URL, and the deletion check at the end relies on it.
	private int channelId(String url) throws Exception {
		for (Bundle channel : mRose.GetChannels(1)) {
			if (url.equals(channel.getString(BundleUtil.KEY_CH_URL))) {
				return channel.getInt(BundleUtil.KEY_CH_ID);
			}
		}
		return -1;
	}

	@Test
	public void channelsAndHeadlinesAreAddedRefreshedReadMarkedTaggedAndDeleted() throws Exception {
		// AddChannel reports through the callback, so the channel's id is read only after "channel
		// 0" has arrived.
		mRose.AddChannel(mCallback, mServer.url("rss.xml"));
		assertEquals("channel 0", next());
		int channel = channelId(mServer.url("rss.xml"));
		assertEquals(3, mRose.GetInfo(21, channel, null));
		mRose.RefreshChannel(mCallback, channel);
		// The channel is listed while its refresh is pending, and the list is empty again once
		// "refresh 0" arrives.
		assertArrayEquals(new int[] { channel }, mRose.getRefreshChannelIdList());
		assertEquals("refresh 0", next());
		assertEquals(0, mRose.getRefreshChannelIdList().length);

		// The served rss.xml gives three headlines. The first one's id drives the SetInfo, tag and
		// delete steps below.
		Bundle[] all = mRose.GetHeadlines(channel, 1, null);
		assertEquals(3, all.length);
		int first = all[0].getInt(BundleUtil.KEY_H_ID);
		assertTrue(mRose.SetInfo(31, first, 1, null));
		assertTrue(mRose.SetInfo(32, first, 1, null));
		// After the two SetInfo calls on the first headline, filters 2 to 5 split the three
		// headlines into counts of 1, 2 and 0. These assertions pin each count the service
		// returns.
		assertEquals(1, mRose.GetHeadlines(channel, 3, null).length);
		assertEquals(2, mRose.GetHeadlines(channel, 4, null).length);
		assertEquals(1, mRose.GetHeadlines(channel, 2, null).length);
		assertEquals(2, mRose.GetInfo(22, channel, null));
		assertEquals(1, mRose.GetInfo(23, channel, null));
		assertEquals(0, mRose.GetHeadlines(channel, 5, null).length);
		assertTrue(mRose.SetInfo(33, channel, 0, "Renamed"));
		assertTrue(mRose.SetInfo(35, 0, 1, null));
		assertEquals(1, mRose.GetInfo(27, 0, null));

		// These calls pass 0 as the id together with a text. Adding the tag "later" and then
		// removing it must leave its count at 0.
		assertTrue(mRose.AddTagMap("later", first));
		assertEquals(1, mRose.GetHeadlines(0, 6, "later").length);
		assertArrayEquals(new String[] { "later" }, mRose.GetTagsOrKeywords(11, first));
		assertTrue(mRose.DeleteTagMap("later", first));
		assertEquals(0, mRose.GetInfo(25, 0, "later"));
		// No keyword is added in this test, yet both filters find "Third" among the stored
		// headlines. Removing its map from the one matching headline brings its count to 0.
		assertEquals(1, mRose.GetHeadlines(0, 8, "Third").length);
		assertEquals(1, mRose.GetHeadlines(0, 7, "Third").length);
		assertArrayEquals(new String[] { "Third" }, mRose.GetTagsOrKeywords(12, 0));
		int third = mRose.GetHeadlines(0, 7, "Third")[0].getInt(BundleUtil.KEY_H_ID);
		assertTrue(mRose.DeleteKeywordMap("Third", third));
		assertEquals(0, mRose.GetInfo(26, 0, "Third"));

		// Deleting one headline leaves two in the channel. Deleting the channel makes channelId
		// return -1.
		assertTrue(mRose.DeleteHeadline(first));
		assertEquals(2, mRose.GetHeadlines(channel, 1, null).length);
		assertTrue(mRose.DeleteChannel(channel));
		assertEquals(-1, channelId(mServer.url("rss.xml")));
	}

	@Test
	public void theRefreshingChannelIsReportedAndItsRefreshCanBeStopped() throws Exception {
		// The slow/ path holds the answer back for two seconds, which leaves time to see the
		// refresh running and stop it.
		assertTrue(mRose.AddChannelInternal("Slow", mServer.url("slow/rss.xml"), "slow feed"));
		int channel = channelId(mServer.url("slow/rss.xml"));
		int task = mRose.RefreshChannel(mCallback, channel);
		assertTrue(task > 0);
		// Polls up to 100 times at 20 ms each, about two seconds, because the channel is reported
		// as refreshing only once its refresh has begun.
		for (int i = 0; i < 100 && mRose.getRefreshingChannelId() != channel; i++) {
			Thread.sleep(20);
		}
		assertEquals(channel, mRose.getRefreshingChannelId());
		// Stopping the refresh must clear the pending list and also reset the running id to -1.
		assertTrue(mRose.stopRefreshChannel(channel));
		assertEquals(0, mRose.getRefreshChannelIdList().length);
		assertEquals("a stopped refresh is no longer reported", -1, mRose.getRefreshingChannelId());
		// A second refresh of the same channel gives a new task that cancelTask accepts. Its
		// callback is never awaited.
		int again = mRose.RefreshChannel(mCallback, channel);
		assertTrue(mRose.cancelTask(again));
	}

	@Test
	public void opmlIsExportedAndImportedSearchesReportEachFeedAndPreinstalledChannelsAreAdded() throws Exception {
		assertTrue(mRose.AddChannelInternal("One", mServer.url("rss.xml"), ""));
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out.opml");
		// Only the one channel is exported, to a file in the app's files directory. The channel is
		// then deleted, so the import must create it again with a new positive id.
		mRose.startExportOPML(mCallback, file.getPath(), new int[] { channelId(mServer.url("rss.xml")) });
		assertEquals("opml 0", next());
		mRose.DeleteChannel(channelId(mServer.url("rss.xml")));
		mRose.startImportOPML(mCallback, file.getPath());
		assertEquals("opml 0", next());
		assertTrue(channelId(mServer.url("rss.xml")) > 0);

		// The search reports each feed it finds through its own callback before the final "search
		// 0". The two found events are joined because their order is not fixed.
		mRose.searchFeed(mCallback, "astronomy", 0);
		String a = next(), b = next();
		assertTrue(a + b, (a + b).contains("found Planet Astronomy") && (a + b).contains("found Astronomy Picture Blog"));
		assertEquals("search 0", next());

		File preinstall = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pre.opml");
		// Writes by hand a one-outline OPML file that points at atom.xml, so preInstall reads a
		// known source.
		try (FileWriter out = new FileWriter(preinstall)) {
			out.write("<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>p</title></head><body>"
					+ "<outline text=\"Pre\" type=\"rss\" xmlUrl=\"" + mServer.url("atom.xml") + "\"/></body></opml>");
		}
		mRose.preInstall(preinstall.getPath());
		// The file read by preInstall and this direct insert together make GetChannels(2) list two
		// entries. The entry whose URL is atom.xml gives the preinstall id, and
		// addPreinstallChannel turns it into a real channel. The missing.xml entry is never
		// fetched.
		mRose.insertPreinstallChannel("Inserted", mServer.url("missing.xml"), "News", "");
		Bundle[] preinstalled = mRose.GetChannels(2);
		assertEquals(2, preinstalled.length);
		int preinstallId = -1;
		for (Bundle p : preinstalled) {
			if (mServer.url("atom.xml").equals(p.getString(BundleUtil.KEY_CH_URL))) {
				preinstallId = p.getInt(BundleUtil.KEY_CH_PREINSTALL);
			}
		}
		assertTrue(mRose.addPreinstallChannel(preinstallId));
		assertNotNull(mRose.GetChannels(1));
		assertTrue(channelId(mServer.url("atom.xml")) > 0);
	}
}

/*
 * Binds the app's IRSSReaderService and drives refreshes, channel adds, feed credentials and OPML
 * export against a local FeedServer. The registered callback queues each onResult as a pair of
 * task id and result id. result() drains that queue until the pair for the wanted task appears, so
 * results of other tasks are skipped rather than mistaken for it. Channels are stored directly
 * with AppFlow.addChannel under category id 1 and then refreshed through the service.
 */
package com.velnorel.android.rss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.sun.net.httpserver.HttpServer;
import com.velnorel.android.googlereader.model.exception.AuthenticationException;
import com.velnorel.android.rss.FeedServer;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.ui.CategoryActivity;
import com.velnorel.android.rss.ui.NoSDCardActivity;
import com.velnorel.android.rss.ui.OpmlFileSaveActivity;
import com.velnorel.android.rss.util.Authentication;
import com.velnorel.android.rss.util.OpmlService;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class FeedServiceTest {
	private FeedServer mServer;
	private IRSSReaderService mService;
	// Holds { taskId, resultId } pairs in the order they arrived.
	private final LinkedBlockingQueue<int[]> mResults = new LinkedBlockingQueue<int[]>();
	private Context mContext;

	@Before
	public void bind() throws Exception {
		mServer = new FeedServer();
		mContext = RuntimeEnvironment.getApplication();
		String action = mContext.getString(R.string.service);
		mService = IRSSReaderService.Stub.asInterface(ActivityHost.connectService(action).onBind(new Intent(action)));
		mService.registerCallback(new IRSSReaderServiceCallback.Stub() {
			public void onResult(int taskId, int resultId, String message) {
				mResults.add(new int[] { taskId, resultId });
			}

			public void onSearchRecvedOne(int taskId, String name, String site, String description) {
			}

			// Returns null for every auth request.
			public Map onAuthURL(int taskId, String addr) {
				return null;
			}
		});
	}

	@After
	public void stop() {
		mServer.close();
	}

	private int channel(String file) {
		return AppFlow.addChannel(mContext, file, mServer.url(file), 1);
	}

	// Starts the refresh and blocks until the result for that task arrives.
	private int refresh(int channelId) throws Exception {
		return result(mService.startRefreshChannel(channelId));
	}

	// Each poll waits up to 20 seconds. A result for another task id is dropped and the loop polls
	// again, so the test fails only when no result comes in time.
	private int result(int taskId) throws Exception {
		int[] result;
		do {
			result = mResults.poll(20, TimeUnit.SECONDS);
			assertNotNull("a result came", result);
		} while (result[0] != taskId);
		return result[1];
	}

	@Test
	public void refreshStoresRssAndAtomHeadlinesWithEnclosuresGeoPointsAndCounts() throws Exception {
		HeadlineManager headlines = new HeadlineManager(mContext);
		int rss = channel("rss.xml");
		assertEquals(ResultWrapper.SUCCESS, refresh(rss));
		assertEquals("a finished refresh is no longer reported", -1, mService.getBackRefreshingChannelId());
		assertEquals(3, headlines.getUnReadHeadlinesCount(rss));
		assertEquals(3, headlines.getTotalHeadlinesCount(rss));
		boolean enclosure = false, geo = false;
		for (Headline h : headlines.listHeadline(rss)) {
			enclosure |= "http://127.0.0.1/episode.mp3".equals(h.getEnclosure_url());
			geo |= h.getGeoItem() != null;
		}
		assertTrue(enclosure);
		assertTrue(geo);
		// The icon path must end in feed_icon/<channel id>_icon.png, for example
		// feed_icon/5_icon.png for channel 5, and the file must not be empty.
		String icon = new ChannelManager(mContext).getChannel(rss).getIcon();
		assertTrue("the channel icon is fetched: " + icon, icon.endsWith("/feed_icon/" + rss + "_icon.png")
				&& new File(icon).length() > 0);
		// Refreshing again must skip all three repeats, so the total stays at 3.
		assertEquals(ResultWrapper.SUCCESS, refresh(rss));
		assertEquals("a second refresh adds nothing", 3, headlines.getTotalHeadlinesCount(rss));

		int atom = channel("atom.xml");
		assertEquals(ResultWrapper.SUCCESS, refresh(atom));
		assertEquals("Atom entry", headlines.listHeadline(atom)[0].getTitle());
	}

	@Test
	public void aMissingOrNonXmlFeedGivesItsErrorAndTheServiceGoesOn() throws Exception {
		// A 404 and a plain text body both give ERROR_INVALID_RSS, and a good feed still refreshes
		// after them.
		assertEquals(ResultWrapper.ERROR_INVALID_RSS, refresh(channel("missing.xml")));
		assertEquals(ResultWrapper.ERROR_INVALID_RSS, refresh(channel("notxml.txt")));
		assertEquals(ResultWrapper.SUCCESS, refresh(channel("rss.xml")));
		// an address without a scheme whose host begins with "feed" is tried, not refused by a crash
		assertTrue(result(mService.startAddChannelByUrl(1, "feeds.invalid/rss.xml")) != ResultWrapper.SUCCESS);
	}

	@Test
	public void feedCredentialsGoOnlyToTheFeedsOwnHostAndPort() throws Exception {
		// The right credentials sent to the feed's own host and port return an entity.
		assertNotNull(Authentication.getAuthedEntity("ann", "secret", mServer.url("private/rss.xml")));
		// A second server on another port answers with a 302 to the private feed. The request that
		// reaches the private feed there must not carry the password, so the call has to throw
		// AuthenticationException, and getting an entity fails the test.
		HttpServer elsewhere = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		elsewhere.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Location", mServer.url("private/rss.xml"));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		elsewhere.start();
		try {
			Authentication.getAuthedEntity("ann", "secret",
					"http://127.0.0.1:" + elsewhere.getAddress().getPort() + "/feed.xml");
			fail("the page that the feed moved to was given the password");
		} catch (AuthenticationException expected) {
		} finally {
			// The server is stopped in finally, so its port is released even when an assertion
			// fails.
			elsewhere.stop(0);
		}
	}

	@Test
	public void exportCategoryToAChosenFileThatReadsBackAndAsksBeforeOverwriting() throws Exception {
		// Starts the app, accepts the licence and reaches the category list, so the context menu
		// acts on the first category.
		CategoryActivity categories = AppFlow.startAccepted();
		// Gives /sdcard 1000 blocks, so the save screen finds free space.
		ShadowStatFs.registerStats("/sdcard", 1000, 1000, 1000);
		File file = new File(Environment.getExternalStorageDirectory(), "News.opml");
		// The first round writes News.opml. The second finds the file already there and must show
		// the opml_file_exist dialog, whose positive button lets the save go on.
		for (int round = 0; round < 2; round++) {
			// Context item 9 on row 0 starts the save screen for a result, and the screen's edit
			// field must be filled in with the category name.
			categories.onContextItemSelected(AppFlow.contextItem(9, 0));
			Intent save = shadowOf(categories).getNextStartedActivityForResult().intent;
			OpmlFileSaveActivity saver = Robolectric.buildActivity(OpmlFileSaveActivity.class, save).setup().get();
			assertEquals("News", ((EditText) ReflectionHelpers.getField(saver, "mEdit")).getText().toString());
			saver.onCreateOptionsMenu(new RoboMenu(saver));
			// Clicking menu item 1 must finish the save screen, after the dialog in round two.
			shadowOf(saver).clickMenuItem(1);
			if (round == 1) {
				assertEquals(categories.getString(R.string.opml_file_exist),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
				ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
				org.robolectric.shadows.ShadowLooper.idleMainLooper();
			}
			assertTrue(saver.isFinishing());
			// The save screen's result is handed back to the category list. The file is expected
			// to be written only after that, and the wait needs it to be non-empty.
			shadowOf(categories).receiveResult(save, Activity.RESULT_OK, shadowOf(saver).getResultIntent());
			AppFlow.waitFor(() -> file.length() > 0);
		}
		// The short pause leaves time for the writing to end before the file is parsed. The export
		// must hold two outlines.
		Thread.sleep(300);
		assertEquals(2, OpmlService.importOpml(new FileInputStream(file)).getOutlines().size());

		// With storage removed, opening the save screen must start NoSDCardActivity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		OpmlFileSaveActivity saver = Robolectric.buildActivity(OpmlFileSaveActivity.class).setup().get();
		assertEquals(NoSDCardActivity.class.getName(), shadowOf(saver).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Tests the app's background work: settings summaries, automatic refresh with its unread notice,
 * cancelling in the controller thread pool, URL helpers, timed pre-download of pages and the
 * update check. Setup starts a FeedServer, marks external storage as mounted and connects the app
 * service. Tests change behaviour by writing the default shared preferences, and teardown turns
 * auto refresh and pre-download off so that neither keeps running into the next test. Results are
 * observed through notifications, toasts and files. AppFlow.waitFor waits wherever the work runs
 * off the test thread.
 */
package com.velnorel.android.rss.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.FeedServer;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.UpdateServer;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.notifications.HeadlineNotification;
import com.velnorel.android.rss.preferences.TimeSetPreference;
import com.velnorel.android.rss.ui.ConfigActivity;
import com.velnorel.android.rss.util.Authentication;
import com.velnorel.android.rss.util.HtmlUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class BackgroundWorkTest {
	private FeedServer mServer;
	private Context mContext;
	private SharedPreferences mSettings;

	@Before
	public void startTheService() throws Exception {
		mServer = new FeedServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mContext = RuntimeEnvironment.getApplication();
		ActivityHost.connectService(mContext.getString(R.string.service));
		// This name follows the form Android uses for a package's default preferences, so these
		// writes are what the app's settings screen and services read.
		mSettings = mContext.getSharedPreferences("com.velnorel.android.rss_preferences", Context.MODE_PRIVATE);
	}

	@After
	public void stopTheWork() {
		// commit writes both flags before the server is stopped.
		mSettings.edit().putBoolean("auto_refresh", false).putBoolean("predown_enable", false).commit();
		mServer.close();
	}

	// Stores a channel for a served file under category id 1.
	private int channel(String file) {
		return AppFlow.addChannel(mContext, file, mServer.url(file), 1);
	}

	// Returns true if any posted notification's text extra contains the given text. String.valueOf
	// turns a missing text into "null" instead of throwing.
	private boolean notified(String text) {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().stream()
				.anyMatch(n -> String.valueOf(n.extras.getCharSequence("android.text")).contains(text));
	}

	@Test
	public void settingsShowTheirSummariesAndPreDownloadNeedsAnSdCard() {
		org.robolectric.android.controller.ActivityController<ConfigActivity> screen =
				Robolectric.buildActivity(ConfigActivity.class).setup();
		ConfigActivity settings = screen.get();
		ListPreference interval = (ListPreference) settings.findPreference("refresh_interval_time");
		// Each list value must show its entry as the summary; the value 120 shows "2 hours".
		interval.setValue("120");
		assertEquals("2 hours", interval.getSummary());
		ListPreference cache = (ListPreference) settings.findPreference("predown_cache");
		cache.setValue("10");
		assertEquals("Use at most 10% of the SD card", cache.getSummary());
		TimeSetPreference time = (TimeSetPreference) settings.findPreference("predown_scheme");
		// The summary pads the hour and the minute to two digits, but the stored value is the
		// unpadded "7:5". Any code that reads predown_scheme must parse that form.
		time.setTime(7, 5);
		assertEquals("07:05", time.getSummary());
		assertEquals("7:5", mSettings.getString("predown_scheme", ""));

		// With storage removed, ticking pre-download must show the no_sdcard toast and leave the
		// box unticked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		CheckBoxPreference predown = (CheckBoxPreference) settings.findPreference("predown_enable");
		predown.setChecked(true);
		assertEquals(settings.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		assertFalse(predown.isChecked());

		// after leaving the settings and coming back, changes are still checked
		screen.pause().resume();
		// Toasts are counted before the second try, so the check holds however many toasts came
		// before.
		int toasts = ShadowToast.shownToastCount();
		predown.setChecked(true);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(predown.isChecked());

		// a device with no mobile radio has no mobile network info
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// A null mobile NetworkInfo must make isNetwork return false.
		assertFalse(Authentication.isNetwork(mContext));
	}

	@Test
	public void autoRefreshRefreshesEveryChannelAndTellsTheUnreadCount() throws Exception {
		int channelId = channel("rss.xml");
		// Switching auto refresh on with an interval of 15 starts the work. The wait ends once all
		// three rss.xml items are unread and a notice says "3 unread".
		mSettings.edit().putBoolean("auto_refresh", true).putString("refresh_interval_time", "15").commit();
		AppFlow.waitFor(() -> new HeadlineManager(mContext).getUnReadHeadlinesCount(channelId) == 3 && notified("3 unread"));

		// the unread notice can be shown again once the last one has timed out
		HeadlineNotification notice = new HeadlineNotification(mContext);
		// The two notices are posted 200 ms apart. The test passes if the second showNotify
		// returns without error.
		notice.showNotify("News", "1 unread", 1);
		Thread.sleep(200);
		notice.showNotify("News", "2 unread", 1);
	}

	@Test
	public void aQueuedTaskThatIsCancelledNeverRunsAndIsNoLongerListed() throws Exception {
		// The pool has one worker. The first task blocks on the latch, so the second one stays
		// queued.
		ControllerThreadPool pool = new ControllerThreadPool(1);
		java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		boolean[] ran = { false };
		pool.startTask(new BaseController() {
			protected void onWorking() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}

			protected void onCanceled() {
			}
		});
		int queued = pool.startTask(new BaseController() {
			protected void onWorking() {
				ran[0] = true;
			}

			protected void onCanceled() {
			}
		});
		// Cancelling the queued task leaves only the blocked task listed as executing.
		assertTrue(pool.cancelTask(queued));
		assertEquals(1, pool.getExecutingTasks().size());
		release.countDown();
		// Once released and idle, the pool reports null rather than an empty list. ran[0] stays
		// false because the cancelled task never ran.
		AppFlow.waitFor(() -> pool.getExecutingTasks() == null);
		assertFalse(ran[0]);
	}

	@Test
	public void pageAddressesResolveFromASiteRootAndQuotedNamesKeepTheirFirstLetter() {
		// A bare site root is treated as a folder. A page path resolves against the page's folder,
		// so page.html is dropped and img/a.png is added under /news/.
		assertEquals("http://127.0.0.1/img/a.png", HtmlUtil.getAbsolutePath("http://127.0.0.1", "img/a.png"));
		assertEquals("http://127.0.0.1/news/img/a.png",
				HtmlUtil.getAbsolutePath("http://127.0.0.1/news/page.html", "img/a.png"));
		// The quotes around the name are removed without losing its first letter.
		assertEquals("a.png", HtmlUtil.getNameInPath("'a.png'"));
	}

	/** Sets the pre-download time to this minute, early enough in it for the waiter to see it. */
	private void preDownloadNow() throws InterruptedException {
		// Waits until the current second is 35 or less, so the minute written below is still
		// current when the scheduler looks at it.
		while (Calendar.getInstance().get(Calendar.SECOND) > 35) {
			Thread.sleep(500);
		}
		Calendar now = Calendar.getInstance();
		// The time is written unpadded as hour:minute, for example "9:4" at 09:04, the same form
		// TimeSetPreference stores.
		mSettings.edit().putString("predown_scheme", now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE)).commit();
	}

	@Test
	public void preDownloadSavesThePagesAtTheSetTimeUnlessWifiOnlyOrTheCacheIsFull() throws Exception {
		// the pages are saved in this machine's /sdcard
		File folder = new File("/sdcard/rssreader/predown");
		// Pages left by an earlier run are deleted, so the exists() wait below cannot pass on an
		// old file.
		if (folder.exists()) {
			com.android.util.FileUtil.deletePath(folder.getPath());
		}
		int channelId = channel("rss.xml");
		HeadlineManager headlines = new HeadlineManager(mContext);
		SyndEntryImpl entry = new SyndEntryImpl();
		entry.setTitle("A page");
		entry.setLink(mServer.url("page.html"));
		List<SyndEntry> entries = Collections.singletonList(entry);
		new HeadlineAdder(headlines, channelId).insert(entries);
		int id = headlines.listHeadlineId(channelId)[0];
		// Reports 100000 blocks as the total, free and available size of the storage root, so the
		// first cache check sees plenty of room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// With predown_wifi set, the first scheduled run must post the Wi-Fi error notice instead
		// of saving the page.
		mSettings.edit().putBoolean("predown_enable", true).putBoolean("predown_wifi", true).commit();
		preDownloadNow();
		AppFlow.waitFor(() -> notified(mContext.getString(R.string.notification_wifi_error_message)));

		mSettings.edit().putBoolean("predown_wifi", false).commit();
		preDownloadNow();
		// The page of headline id is expected at id/id.html under the predown folder. The wait
		// after it also needs an image 1.jpg next to the page and a recorded pre-download time.
		File page = new File("/sdcard/rssreader/predown/" + id + "/" + id + ".html");
		AppFlow.waitFor(page::exists);
		AppFlow.waitFor(() -> new File(page.getParentFile(), "1.jpg").length() > 0 && headlines.getPredownTime(id) > 0);

		// A 30000-byte filler, storage cut to 100 blocks and a cache limit of 5 together must make
		// the next run post the overload notice.
		try (java.io.FileOutputStream filler = new java.io.FileOutputStream(new File(folder, "filler"))) {
			filler.write(new byte[30000]);
		}
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		mSettings.edit().putString("predown_cache", "5").commit();
		preDownloadNow();
		AppFlow.waitFor(() -> notified(mContext.getString(R.string.notification_overload_message)));
	}

	@Test
	public void theUpdateCheckTellsOfANewerVersionOnly() throws Exception {
		UpdateServer.start();
		// The check must return false when the server answers 100 and true when it answers 101,
		// and exactly one notification is posted.
		UpdateServer.answer("100", "market://details?id=com.velnorel.android.rss");
		assertFalse(Updater.checkUpdateRequirement(mContext));
		UpdateServer.answer("101", "market://details?id=com.velnorel.android.rss");
		assertTrue(Updater.checkUpdateRequirement(mContext));
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		System.setProperty("rss.update.server", "http://127.0.0.1:9/");
	}
}

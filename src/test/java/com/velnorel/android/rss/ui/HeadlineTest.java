/*
 * Tests the headline list of one channel and the screens it opens: the detail view, context menu
 * actions, multi-delete, search, media and saved pages. The setup stores three hand-made feed
 * entries directly through HeadlineAdder, one of them with an audio enclosure. It sets the channel
 * counts to match and opens HeadlineActivity with the same extras ChannelActivity sends. Helpers
 * find rows by title in the adapter, so tests refer to headlines by name rather than by position
 * or id.
 */
package com.velnorel.android.rss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.syndication.feed.synd.SyndEnclosureImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.velnorel.android.listadapters.HeadlineListAdapter;
import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.FeedServer;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.service.HeadlineAdder;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class HeadlineTest {
	private FeedServer mServer;
	private HeadlineActivity mActivity;
	private HeadlineManager mHeadlines;
	private int mChannelId;

	@Before
	public void openAChannelWithThreeHeadlines() throws Exception {
		mServer = new FeedServer();
		CategoryActivity categories = AppFlow.startAccepted();
		// Category id 1 is passed as the parent; the channel URL points at the local server so
		// that links and enclosures resolve there.
		mChannelId = AppFlow.addChannel(categories, "Local", mServer.url("rss.xml"), 1);
		mHeadlines = new HeadlineManager(categories);
		List<SyndEntry> entries = new ArrayList<SyndEntry>();
		// Only "Podcast episode" gets an audio enclosure, which later makes its click open the
		// media instead of the detail.
		for (String title : new String[] { "First story", "Podcast episode", "Third story" }) {
			SyndEntryImpl entry = new SyndEntryImpl();
			entry.setTitle(title);
			entry.setLink(mServer.url("rss.xml"));
			entry.setAuthor("ann");
			if (title.startsWith("Podcast")) {
				SyndEnclosureImpl enclosure = new SyndEnclosureImpl();
				enclosure.setUrl(mServer.url("episode.mp3"));
				enclosure.setType("audio/mpeg");
				entry.setEnclosures(Collections.singletonList(enclosure));
			}
			entries.add(entry);
		}
		new HeadlineAdder(mHeadlines, mChannelId).insert(entries);
		// The stored counts are set by hand to three unread of three, since no refresh runs to
		// compute them.
		new ChannelManager(categories).updateChannelCount(mChannelId, 3, 3);
		mActivity = Robolectric.buildActivity(HeadlineActivity.class, new Intent()
				.putExtra("channel_id", mChannelId).putExtra("channel_name", "Local")
				.putExtra("channel_url", mServer.url("rss.xml"))).setup().get();
		// Running the main looper lets the list load before any test reads the adapter.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	private HeadlineListAdapter adapter() {
		return (HeadlineListAdapter) mActivity.getListAdapter();
	}

	// Matches on the headline_name column and returns -1 when no row has the title.
	private int position(String title) {
		for (int i = 0; i < adapter().getCount(); i++) {
			if (title.equals(adapter().getItemColumnValue(i, "headline_name"))) {
				return i;
			}
		}
		return -1;
	}

	private int id(String title) {
		// The adapter's row id is the headline id that HeadlineManager takes in the checks below.
		return (int) adapter().getItemId(position(title));
	}

	private void context(String title, int item) {
		// A real menu builder lets the activity inflate its own context menu, so items are found
		// by the ids the activity defines.
		ContextMenuBuilder menu = new ContextMenuBuilder(mActivity);
		// The menu info carries the row's position and id, which tells the activity which headline
		// was pressed; no target view is needed.
		mActivity.onCreateContextMenu(menu, mActivity.getListView(),
				new AdapterView.AdapterContextMenuInfo(null, position(title), id(title)));
		mActivity.onContextItemSelected(menu.findItem(item));
		ShadowLooper.idleMainLooper();
	}

	private void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aHeadlineOpensInTheDetailMarkedReadAndTheDetailMovesLocksAndDeletes() throws Exception {
		assertEquals("Unread: 3", ((TextView) mActivity.findViewById(R.id.headline_list_head_unread)).getText().toString());
		assertEquals("Total: 3", ((TextView) mActivity.findViewById(R.id.headline_list_head_total)).getText().toString());

		int first = id("First story");
		shadowOf(mActivity.getListView()).performItemClick(position("First story"));
		// Opening a headline marks it read, so three unread become two.
		assertEquals(2, mHeadlines.getUnReadHeadlinesCount(mChannelId));
		Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// The detail screen is built from the intent the list asked to start.
		HeadlineDetailActivity detail = Robolectric.buildActivity(HeadlineDetailActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("First story", detail.getTitle().toString());
		// The page is the first child of the detail container, and its loaded HTML includes the
		// author.
		WebView page = (WebView) ((android.view.ViewGroup) detail.findViewById(R.id.detail_container)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("ann"));

		// Each lock click flips the stored lock state, so two clicks leave the headline unlocked.
		detail.findViewById(R.id.detail_lock).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(mHeadlines.getLockState(first));
		detail.findViewById(R.id.detail_lock).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(mHeadlines.getLockState(first));

		// Next shows the row after First story in adapter order, and previous comes back to it.
		detail.findViewById(R.id.detail_next).performClick();
		assertEquals(adapter().getItemColumnValue(position("First story") + 1, "headline_name"), detail.getTitle().toString());
		detail.findViewById(R.id.detail_previous).performClick();
		assertEquals("First story", detail.getTitle().toString());
		// Remove asks for confirmation, and the headline is deleted after the positive answer.
		detail.findViewById(R.id.detail_remove).performClick();
		ShadowLooper.idleMainLooper();
		positive();
		AppFlow.waitFor(() -> !mHeadlines.isHeadlineExist(first));
	}

	@Test
	public void theContextMenuMarksLocksDeletesBrowsesAndShares() throws Exception {
		int first = id("First story");
		// Item 0 toggles read state: the first call marks the headline read, the second marks it
		// unread again.
		context("First story", 0);
		assertEquals(2, mHeadlines.getUnReadHeadlinesCount(mChannelId));
		context("First story", 0);
		assertEquals(3, mHeadlines.getUnReadHeadlinesCount(mChannelId));
		context("First story", 1);
		assertTrue(mHeadlines.getLockState(first));

		// Item 4 shares a text built from title, author and link, with no space after "URL:".
		context("First story", 4);
		Intent share = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Title: First story\nAuthor: ann\nURL:" + mServer.url("rss.xml") + "\n",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// Item 3 opens the link in MyWebViewActivity for a result; the start may come later, so
		// the test polls for it.
		context("First story", 3);
		AppFlow.waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null
				&& String.valueOf(shadowOf(mActivity).peekNextStartedActivityForResult().intent.getComponent())
						.contains(MyWebViewActivity.class.getName()));

		// Item 2 deletes after confirmation, leaving two rows.
		context("Third story", 2);
		positive();
		AppFlow.waitFor(() -> adapter().getCount() == 2);
	}

	@Test
	public void deleteSeveralAndSearchAsTyped() throws Exception {
		// the rows are shown on the screen, which reads them for the search
		View screen = mActivity.getWindow().getDecorView();
		// A fixed 480 by 800 size gives the list room to lay out all its rows.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		ShadowLooper.idleMainLooper();
		// Menu 6 shows the search field, and typed text filters the rows by title.
		shadowOf(mActivity).clickMenuItem(6);
		EditText search = (EditText) mActivity.findViewById(R.id.searchtext);
		assertTrue(search.isShown());
		// "story" matches First story and Third story but not Podcast episode, so two rows remain.
		search.getText().append("story");
		AppFlow.waitFor(() -> adapter().getCount() == 2);
		search.getText().clear();
		AppFlow.waitFor(() -> adapter().getCount() == 3);
		// a headline that arrives later is found by the next search
		SyndEntryImpl later = new SyndEntryImpl();
		later.setTitle("Late story");
		later.setLink(mServer.url("late.html"));
		new HeadlineAdder(mHeadlines, mChannelId).insert(Collections.<SyndEntry>singletonList(later));
		search.getText().append("story");
		// Late story plus the two earlier matches make three rows, which shows the search reads
		// the current database.
		AppFlow.waitFor(() -> adapter().getCount() == 3 && position("Late story") >= 0);
		mHeadlines.removeHeadline(id("Late story"));
		search.getText().clear();
		// With Late story removed and the filter cleared, the original three rows come back.
		AppFlow.waitFor(() -> adapter().getCount() == 3 && position("Podcast episode") >= 0);

		int gone = id("First story");
		// Menu 7 turns on multi-select; two rows are checked, OK asks for confirmation, and one
		// row is left.
		shadowOf(mActivity).clickMenuItem(7);
		adapter().setItemChecked(position("First story"), true);
		adapter().setItemChecked(position("Third story"), true);
		mActivity.findViewById(R.id.headline_group_buttons).findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		positive();
		AppFlow.waitFor(() -> adapter().getCount() == 1);

		// the texts of a headline that is gone are asked for without waiting forever
		HeadlineInfoProvider texts = new HeadlineInfoProvider(mActivity, 10);
		assertEquals("", java.util.concurrent.CompletableFuture.supplyAsync(() -> texts.getHeadlineInfo(gone))
				.get(10, java.util.concurrent.TimeUnit.SECONDS).title.toString());
	}

	@Test
	public void aPodcastOpensItsEnclosureAVideoPlaysAndASavedPageOpensWithItsNeighbours() throws Exception {
		// A headline with an enclosure opens it with ACTION_VIEW, using the enclosure's URL and
		// MIME type.
		shadowOf(mActivity.getListView()).performItemClick(position("Podcast episode"));
		Intent view = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(mServer.url("episode.mp3"), view.getDataString());
		assertEquals("audio/mpeg", view.getType());

		ShowMediaPlayer player = Robolectric.buildActivity(ShowMediaPlayer.class,
				new Intent().putExtra("headline_url", mServer.url("video.mp4"))).setup().get();
		// The player's content view is a VideoView.
		assertTrue(((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0) instanceof VideoView);

		for (String title : new String[] { "First story", "Third story" }) {
			int id = id(title);
			// Saved pages live at predown/<id>/<id>.html; for id 7 that is
			// /sdcard/rssreader/predown/7/7.html.
			File page = new File("/sdcard/rssreader/predown/" + id + "/" + id + ".html");
			page.getParentFile().mkdirs();
			try (FileWriter out = new FileWriter(page)) {
				out.write("<html><body>" + title + "</body></html>");
			}
			// Marking the headline as downloaded, with a time, makes its click open the saved copy
			// instead of the detail.
			mHeadlines.setPredownloadMark(id, 1);
			mHeadlines.setPredownTime(id, System.currentTimeMillis());
		}
		shadowOf(mActivity.getListView()).performItemClick(position("First story"));
		Intent saved = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(MyWebViewActivity.class.getName(), saved.getComponent().getClassName());
		int first = id("First story");
		// The saved page is reached through a content URI built from the same id twice.
		assertEquals("content://com.velnorel.provider.AndroidRSSReader.predown/" + first + "/" + first + ".html",
				saved.getStringExtra("headline_url"));
		MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class, saved).setup().get();
		View buttons = web.findViewById(R.id.pre_down);
		// Both First story and Third story have saved copies, so the page screen shows its buttons
		// with at least one neighbour button enabled.
		AppFlow.waitFor(() -> buttons.isShown() && (web.findViewById(R.id.down_next).isEnabled()
				|| web.findViewById(R.id.down_previous).isEnabled()));
	}
}

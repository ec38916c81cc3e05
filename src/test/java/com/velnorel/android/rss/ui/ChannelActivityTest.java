/*
 * Tests the channel list of the News category. The setup adds a channel pointing at the local
 * FeedServer, opens News from the category list and keeps the resulting ChannelActivity. Tests
 * then trigger refresh, cancel, rename, move, delete, export and search through context items and
 * menus. They wait on the adapter or the database because the results arrive later.
 */
package com.velnorel.android.rss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.android.listadapters.ChannelListAdapter;
import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.FeedServer;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.util.OpmlService;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class ChannelActivityTest {
	private FeedServer mServer;
	private ChannelActivity mActivity;
	private ChannelManager mChannels;

	@Before
	public void openNewsWithALocalChannel() throws Exception {
		mServer = new FeedServer();
		CategoryActivity categories = AppFlow.startAccepted();
		mChannels = new ChannelManager(categories);
		// The channel is written straight to the database, so onResume is called to make the
		// category list reload before News is opened.
		AppFlow.addChannel(categories, "Local", mServer.url("rss.xml"), new CategoryManager(categories).getCategoryId("News"));
		categories.onResume();
		// Row 0 is News, the category that now holds the new channel.
		shadowOf(categories.getListView()).performItemClick(0);
		mActivity = (ChannelActivity) AppFlow.next(categories);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	private ChannelListAdapter adapter() {
		return (ChannelListAdapter) mActivity.getListAdapter();
	}

	// Returns -1 when no row has the name, so callers can check whether a channel is present.
	private int position(String name) {
		for (int i = 0; i < adapter().getCount(); i++) {
			if (adapter().getItemName(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	// Builds the row for the named channel to read its unread and total counts.
	private String info(String name) {
		View row = adapter().getView(position(name), null, mActivity.getListView());
		return ((TextView) row.findViewById(R.id.channel_row_info)).getText().toString();
	}

	private void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void refreshShowsTheCountsAndAChannelOpensItsHeadlines() throws Exception {
		// News holds its two default channels plus Local.
		assertEquals(3, adapter().getCount());
		assertEquals("Unread:0, Total:0", info("Local"));
		shadowOf(mActivity.getListView()).performItemClick(position("Local"));
		// With no headlines yet, the click must start nothing.
		assertNull("a channel with no headline is not opened", shadowOf(mActivity).getNextStartedActivity());

		// Context item 4 refreshes; the row shows the refreshing state at once and returns to
		// normal after the three headlines arrive.
		mActivity.onContextItemSelected(AppFlow.contextItem(4, position("Local")));
		assertEquals(ChannelListAdapter.STATE_REFRESHING, adapter().getState(position("Local")));
		AppFlow.waitFor(() -> info("Local").equals("Unread:3, Total:3"));
		assertEquals(ChannelListAdapter.STATE_NORMAL, adapter().getState(position("Local")));

		shadowOf(mActivity.getListView()).performItemClick(position("Local"));
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(HeadlineActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(mChannels.getChannel(mServer.url("rss.xml")).getChannelId(), intent.getIntExtra("channel_id", -1));
		assertEquals("Local", intent.getStringExtra("channel_name"));
		assertEquals(mServer.url("rss.xml"), intent.getStringExtra("channel_url"));
	}

	@Test
	public void aRunningRefreshCanBeCancelled() throws Exception {
		Channel local = mChannels.getChannel(mServer.url("rss.xml"));
		// The slow path makes the fetch last long enough to cancel it while it runs.
		local.setChannelURL(mServer.url("slow/rss.xml"));
		mChannels.updateChannel(local);
		mActivity.onContextItemSelected(AppFlow.contextItem(4, position("Local")));
		// The cancel, context item 5, is sent only once isChannelRefreshing reports 2.
		AppFlow.waitFor(() -> mChannels.isChannelRefreshing(local.getChannelId()) == 2);
		mActivity.onContextItemSelected(AppFlow.contextItem(5, position("Local")));
		AppFlow.waitFor(() -> adapter().getState(position("Local")) == ChannelListAdapter.STATE_NORMAL);
		// The pause and looper run give a late result from the slow fetch time to land; counts
		// still at zero show that it was dropped.
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
		assertEquals("Unread:0, Total:0", info("Local"));
	}

	@Test
	public void renameMoveAndDeleteChannels() throws Exception {
		// Item 3 renames; after OK the list shows the new name.
		mActivity.onContextItemSelected(AppFlow.contextItem(3, position("Local")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.renameText)).setText("Home");
		positive();
		assertTrue(position("Home") >= 0);

		// Item 8 opens the move dialog with the current category selected; confirming it unchanged
		// keeps all three rows.
		mActivity.onContextItemSelected(AppFlow.contextItem(8, position("Home")));
		Spinner spinner = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.categorylist);
		assertEquals("News", spinner.getSelectedItem());
		positive();
		assertEquals(3, adapter().getCount());
		mActivity.onContextItemSelected(AppFlow.contextItem(8, position("Home")));
		spinner = (Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.categorylist);
		// Index 2 is Technology, so News drops to two rows and Technology rises to three.
		spinner.setSelection(2);
		positive();
		assertEquals(2, adapter().getCount());
		assertEquals(3, mChannels.getChannelCount(new CategoryManager(mActivity).getCategoryId("Technology")));

		// Item 6 deletes row 0 after confirmation, leaving one row.
		mActivity.onContextItemSelected(AppFlow.contextItem(6, 0));
		positive();
		AppFlow.waitFor(() -> adapter().getCount() == 1);
		// Menu 0 shows the delete bar; the toggle checks every row, and OK plus the confirmation
		// empties the list.
		shadowOf(mActivity).clickMenuItem(0);
		View buttons = mActivity.findViewById(R.id.group_deletebuttons);
		buttons.findViewById(R.id.toggle).performClick();
		buttons.findViewById(R.id.ok).performClick();
		positive();
		AppFlow.waitFor(() -> adapter().getCount() == 0);
	}

	@Test
	public void exportWritesTheCheckedChannelsToAnOpmlFile() throws Exception {
		// Menu 1 shows the export bar; the toggle checks all three channels before OK asks for a
		// file name.
		shadowOf(mActivity).clickMenuItem(1);
		View buttons = mActivity.findViewById(R.id.group_exportbuttons);
		buttons.findViewById(R.id.toggle).performClick();
		buttons.findViewById(R.id.ok).performClick();
		Intent save = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(OpmlFileSaveActivity.class.getName(), save.getComponent().getClassName());

		// The save screen is never run; its result is supplied here with a path in the app's files
		// directory.
		File file = new File(mActivity.getFilesDir(), "news.opml");
		shadowOf(mActivity).receiveResult(save, Activity.RESULT_OK,
				new Intent().putExtra(OpmlFileSaveActivity.KEY_FILENMAE, file.getPath()));
		AppFlow.waitFor(() -> file.length() > 0);
		// The file may still be growing once it is non-empty, so a short pause comes before
		// parsing it.
		Thread.sleep(200);
		// Parsing the file back must give one outline for each exported channel.
		assertEquals(3, OpmlService.importOpml(new FileInputStream(file)).getOutlines().size());
	}

	@Test
	public void searchListsTheChannelsWhoseNameHasTheKeyword() throws Exception {
		// Menu 2 opens the search row, and the list filters as text is typed.
		shadowOf(mActivity).clickMenuItem(2);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_layout).getVisibility());
		((EditText) mActivity.findViewById(R.id.searchtext)).setText("Loc");
		AppFlow.waitFor(() -> adapter().getCount() == 1);
		// The title search button closes the search and brings back the full list.
		mActivity.findViewById(R.id.title_search_button).performClick();
		AppFlow.waitFor(() -> adapter().getCount() == 3);
		assertFalse(mActivity.findViewById(R.id.search_layout).isShown());
	}
}

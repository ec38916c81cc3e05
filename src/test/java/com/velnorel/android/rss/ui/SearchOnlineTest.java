package com.velnorel.android.rss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.SearchServers;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.ChannelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class SearchOnlineTest {
	private AddChannelActivity mAdd;
	// Kept so that search() can pause and resume the screen between searches.
	private ActivityController<AddChannelActivity> mAddScreen;

	@Before
	public void openAddChannel() throws Exception {
		SearchServers.start();
		CategoryActivity categories = AppFlow.startAccepted();
		shadowOf(categories).clickMenuItem(1);
		mAddScreen = Robolectric.buildActivity(AddChannelActivity.class, shadowOf(categories).getNextStartedActivity()).setup();
		mAdd = mAddScreen.get();
		// Runs the work that the screens posted while starting, before any test touches them.
		ShadowLooper.idleMainLooper();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Search online with a keyword on a server; returns the result screen. */
	private SearchOnlineActivity search(String keyword, int server) {
		// Pausing and resuming Add Channel, as coming back from an earlier search would, lets one
		// test call search() several times.
		mAddScreen.pause().resume();
		((RadioButton) mAdd.findViewById(R.id.addchannel_opt_online)).setChecked(true);
		mAdd.findViewById(R.id.addchannel_next).performClick();
		ShadowLooper.idleMainLooper();
		// Pressing next with the online option shows the keyword dialog as the newest alert
		// dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.inputText)).setText(keyword);
		((Spinner) dialog.findViewById(R.id.spinnersearch)).setSelection(server);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Peeking leaves the intent queued, so it is taken with getNext only when it is the search
		// screen.
		ShadowActivity.IntentForResult started = shadowOf(mAdd).peekNextStartedActivityForResult();
		if (started == null || !started.intent.getComponent().getClassName().equals(SearchOnlineActivity.class.getName())) {
			return null;
		}
		return Robolectric.buildActivity(SearchOnlineActivity.class,
				shadowOf(mAdd).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void eachServerFindsTheFeedsForAKeywordAndTheTickedOnesAreAdded() throws Exception {
		for (int server = 0; server < 3; server++) {
			SearchOnlineActivity results = search("astronomy", server);
			// Spinner positions 0, 1 and 2 pick the three servers; for "astronomy" server 2 gives
			// one feed and the others two each. The counts are waited for because results arrive
			// after setup returns.
			int expected = server == 2 ? 1 : 2;
			AppFlow.waitFor(() -> results.getListAdapter().getCount() == expected);
		}
		SearchOnlineActivity results = search("astronomy", 0);
		AppFlow.waitFor(() -> results.getListAdapter().getCount() == 2);
		// Ticks both rows; menu item 1 then opens the category chooser for the ticked feeds.
		shadowOf(results.getListView()).performItemClick(0);
		shadowOf(results.getListView()).performItemClick(1);
		shadowOf(results).clickMenuItem(1);
		Dialog choose = ShadowDialog.getLatestDialog();
		((Spinner) choose.findViewById(R.id.categorylist)).setSelection(1);
		((AlertDialog) choose).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two ticked and two added, so neither feed already existed.
		AppFlow.waitFor(() -> message().equals("2 items found, 2 items added"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(Activity.RESULT_OK, shadowOf(results).getResultCode());
		ChannelManager channels = new ChannelManager(mAdd);
		assertNotNull(channels.getChannel("http://127.0.0.1/feeds/apod.xml"));
		// Position 1 of the category spinner is the Science category here, so the astronomy feed
		// is filed under it.
		assertEquals(new CategoryManager(mAdd).getCategoryId("Science"),
				channels.getChannel("http://127.0.0.1/feeds/astronomy.xml").getParentId());
		// Handing RESULT_OK back to Add Channel is what makes it close.
		shadowOf(mAdd).receiveResult(shadowOf(mAdd).peekNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue("Add Channel closes after the search added channels", mAdd.isFinishing());
	}

	@Test
	public void anEmptyKeywordIsRefusedAndAMissOrACancelEndsTheSearch() throws Exception {
		// A keyword of blanks counts as empty, so no search screen starts and search() returns
		// null; the key_word_empty message shows instead.
		assertEquals(null, search("  ", 0));
		assertEquals(mAdd.getString(R.string.key_word_empty), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// "zzzz" on server 1 finds nothing, and the search ends with the searchonline_err_noresult
		// alert.
		SearchOnlineActivity miss = search("zzzz", 1);
		AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& mAdd.getString(R.string.searchonline_err_noresult).equals(message()));

		SearchOnlineActivity cancelled = search("slow garden", 0);
		// The newest dialog is the search's progress dialog; cancelling it finishes the result
		// screen.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(cancelled.isFinishing());
	}
}

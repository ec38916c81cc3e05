/*
 * Drives the Add Channel screen under Robolectric against a local FeedServer. Each test starts
 * from the accepted category list and opens Add Channel from its options menu. addByUrl fills in
 * and submits the by-URL dialog, and expectMessage waits for the resulting alert and dismisses it,
 * so most tests are a chain of those two calls checked against ChannelManager, CategoryManager and
 * HeadlineManager. The password and OPML tests hand results between activities by hand with
 * receiveResult.
 */
package com.velnorel.android.rss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.FeedServer;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.service.ControllerThreadPool;
import com.velnorel.android.rss.service.RSSReaderService;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class AddChannelTest {
	// Serves the test feeds on a local address; it is created before every test and closed after
	// it.
	private FeedServer mServer;
	private AddChannelActivity mActivity;
	private ChannelManager mChannels;
	private CategoryManager mCategories;

	@Before
	public void openAddChannel() throws Exception {
		mServer = new FeedServer();
		// Menu item 1 on the category list leads to Add Channel, which AppFlow.next returns.
		CategoryActivity categories = AppFlow.startAccepted();
		shadowOf(categories).clickMenuItem(1);
		mActivity = (AddChannelActivity) AppFlow.next(categories);
		// The managers read the same database the app writes, so the assertions see the stored
		// channels.
		mChannels = new ChannelManager(mActivity);
		mCategories = new CategoryManager(mActivity);
	}

	@After
	public void stopServer() {
		mServer.close();
	}

	private static String message() {
		// Reads the text of whichever alert was shown last; callers check first that one exists.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Next with "by URL", the URL and the category typed in, OK. */
	private void addByUrl(String url, String category) {
		mActivity.findViewById(R.id.addchannel_next).performClick();
		ShadowLooper.idleMainLooper();
		// The Next click opens the URL dialog, so once the looper has run, the latest dialog is
		// that one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.url_address)).setText(url);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
		// Every row is compared and the loop does not stop at a match; if no row equals the
		// category, the spinner keeps its default choice.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(category)) {
				spinner.setSelection(i);
				// The listener is called by hand as well as setSelection, so the code that reacts
				// to a new choice runs before OK is pressed.
				spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the message, then answers it with its first button. */
	private void expectMessage(int stringId) throws Exception {
		String expected = mActivity.getString(stringId);
		try {
			// A prefix match lets a message carry extra text after the string resource and still
			// count.
			AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().startsWith(expected));
		} catch (AssertionError e) {
			// Replaces the bare timeout from waitFor with one that names both the expected and the
			// actual text.
			throw new AssertionError("expected " + expected + " but the message is " + message());
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addByUrlPutsTheChannelAndItsHeadlinesInTheChosenCategory() throws Exception {
		addByUrl(mServer.url("rss.xml"), "Science");
		expectMessage(R.string.addchannel_suc_byurl);
		// The channel is looked up by the same URL string that was typed, so this also checks that
		// the address is stored unchanged.
		Channel channel = mChannels.getChannel(mServer.url("rss.xml"));
		assertEquals("Local News", channel.getChannelName());
		assertEquals(mCategories.getCategoryId("Science"), channel.getParentId());
		// rss.xml on the test server yields three headlines, and all of them are stored under the
		// new channel's id.
		assertEquals(3, new HeadlineManager(mActivity).getTotalHeadlinesCount(channel.getChannelId()));

		// the address is kept as typed, capitals in its path included
		mActivity = Robolectric.buildActivity(AddChannelActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		addByUrl(mServer.url("Mixed.xml"), "Science");
		expectMessage(R.string.addchannel_suc_byurl);
		assertEquals("Mixed Case", mChannels.getChannel(mServer.url("Mixed.xml")).getChannelName());
	}

	@Test
	public void eachBadUrlGivesItsMessage() throws Exception {
		// Only the scheme is given, which counts as an empty address.
		addByUrl("http://", "News");
		expectMessage(R.string.channel_url_empty);
		// The space in the host and the unserved missing.xml both give the invalid-URL message.
		addByUrl("http://bad host/feed", "News");
		expectMessage(R.string.addchannel_err_invailurl);
		addByUrl(mServer.url("missing.xml"), "News");
		expectMessage(R.string.addchannel_err_invailurl);

		addByUrl(mServer.url("rss.xml"), "News");
		expectMessage(R.string.addchannel_suc_byurl);
		assertTrue("the success closes Add Channel", mActivity.isFinishing());
		mActivity = Robolectric.buildActivity(AddChannelActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		addByUrl(mServer.url("rss.xml"), "News");
		// The same URL in the same category is refused outright; in another category the app asks
		// instead, and confirming with the first button moves the channel to Science.
		expectMessage(R.string.addchannel_err_existedurl);
		addByUrl(mServer.url("rss.xml"), "Science");
		expectMessage(R.string.addchannel_err_existedurl_cate);
		assertEquals(mCategories.getCategoryId("Science"), mChannels.getChannel(mServer.url("rss.xml")).getParentId());

		// Fillers bring the total up to 200 from whatever already exists, for example 197 fillers
		// when three channels exist, so the next add must get the channel-limit message.
		for (int i = mChannels.getChannelCount(); i < 200; i++) {
			Channel filler = new Channel();
			filler.setChannelName("c" + i);
			filler.setChannelURL("http://127.0.0.1/c" + i);
			filler.setParentId(1);
			mChannels.addChannel(filler);
		}
		addByUrl(mServer.url("atom.xml"), "News");
		expectMessage(R.string.num_channel_max);
	}

	@Test
	public void aFeedBehindAPasswordAsksForItAndAWrongOneIsRefused() throws Exception {
		// Reads the service's static thread pool by reflection, so the test can tell when the
		// abandoned add has stopped.
		ControllerThreadPool tasks = ReflectionHelpers.getStaticField(RSSReaderService.class, "mThreadPool");
		addByUrl(mServer.url("private/rss.xml"), "News");
		ShadowActivity.IntentForResult ask = askedForPassword();
		// the back key leaves the password screen with no answer: the add is given up
		shadowOf(mActivity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		// A null from getExecutingTasks is taken to mean no task is left, so the second add starts
		// with no earlier one still running.
		AppFlow.waitFor(() -> tasks.getExecutingTasks() == null);

		addByUrl(mServer.url("private/rss.xml"), "News");
		ask = askedForPassword();
		// The password screen is built from the very intent Add Channel asked to start, so it sees
		// the same extras.
		AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, ask.intent).setup().get();

		((EditText) auth.findViewById(R.id.username)).setText("ann");
		((EditText) auth.findViewById(R.id.password)).setText("wrong");
		auth.findViewById(R.id.commit).performClick();
		// A wrong password shows the auth alert and leaves the password screen open, so the retry
		// below uses the same screen.
		AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& mActivity.getString(R.string.auth_alert).equals(message()));

		((EditText) auth.findViewById(R.id.password)).setText("secret");
		auth.findViewById(R.id.commit).performClick();
		AppFlow.waitFor(auth::isFinishing);
		// Add Channel only learns the answer when the password screen's result is delivered back
		// to it here.
		shadowOf(mActivity).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		expectMessage(R.string.addchannel_suc_byurl);
		assertEquals("ann", mChannels.getChannel(mServer.url("private/rss.xml")).getUsername());
	}

	private ShadowActivity.IntentForResult askedForPassword() throws Exception {
		// peek leaves the request queued until it is the password screen; get then takes it off
		// the queue for the caller.
		AppFlow.waitFor(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null
				&& shadowOf(mActivity).peekNextStartedActivityForResult().intent.getComponent()
				.getClassName().equals(AuthenticationActivity.class.getName()));
		return shadowOf(mActivity).getNextStartedActivityForResult();
	}

	@Test
	public void importAnOpmlFileFromTheSdCardIntoAChosenCategory() throws Exception {
		// The OPML file holds three outlines: two feeds served locally and one at an outside
		// address.
		File file = new File(Environment.getExternalStorageDirectory(), "feeds.opml");
		try (FileWriter out = new FileWriter(file)) {
			out.write("<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>t</title></head><body>"
					+ "<outline text=\"One\" type=\"rss\" xmlUrl=\"" + mServer.url("rss.xml") + "\"/>"
					+ "<outline text=\"Two\" type=\"rss\" xmlUrl=\"" + mServer.url("atom.xml") + "\"/>"
					+ "<outline text=\"Old\" type=\"rss\" xmlUrl=\"http://feeds.bbci.co.uk/news/rss.xml\"/>"
					+ "</body></opml>");
		}
		((RadioButton) mActivity.findViewById(R.id.addchannel_opt_opml)).setChecked(true);
		mActivity.findViewById(R.id.addchannel_next).performClick();
		// With OPML chosen, Next starts the file chooser for a result instead of showing the URL
		// dialog.
		ShadowActivity.IntentForResult open = shadowOf(mActivity).getNextStartedActivityForResult();
		OpmlFileOpenActivity chooser = Robolectric.buildActivity(OpmlFileOpenActivity.class, open.intent).setup().get();
		// Stays -1 if no row ends with the file name; if several rows match, the last one wins.
		int position = -1;
		for (int i = 0; i < chooser.getListView().getCount(); i++) {
			if (String.valueOf(chooser.getListView().getItemAtPosition(i)).endsWith("feeds.opml")) {
				position = i;
			}
		}
		shadowOf(chooser.getListView()).performItemClick(position);
		assertEquals(file.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("filename"));
		// The chooser's result carries the file path back to Add Channel, which then shows the
		// category dialog.
		shadowOf(mActivity).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		ShadowLooper.idleMainLooper();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerFromFile);
		// Index 2 is the Technology entry, as the final check on the parent id confirms.
		spinner.setSelection(2);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for a dialog other than the import dialog makes sure the summary is read and not
		// the stale category dialog; the summary must report two of the three outlines.
		AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog
				&& message().equals("2 of 3 channels were added."));
		assertNotNull(mChannels.getChannel(mServer.url("atom.xml")));
		assertEquals(mCategories.getCategoryId("Technology"), mChannels.getChannel(mServer.url("atom.xml")).getParentId());
	}
}

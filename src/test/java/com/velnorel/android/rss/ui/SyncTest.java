package com.velnorel.android.rss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.ReaderServer;
import com.velnorel.android.rss.db.dao.ChannelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class SyncTest {
	private SyncActivity mSync;

	@Before
	public void openSync() throws Exception {
		ReaderServer.start();
		// ReaderServer titles the subscriptions "Feed 1", "Feed 2" by their order, so b.xml
		// becomes "Feed 2".
		ReaderServer.account("ann@example.org", "secret", "http://127.0.0.1/a.xml", "http://127.0.0.1/b.xml");
		CategoryActivity categories = AppFlow.startAccepted();
		shadowOf(categories).clickMenuItem(10);
		mSync = (SyncActivity) AppFlow.next(categories);
	}

	private void next(String password) {
		((EditText) mSync.findViewById(R.id.sync_name)).setText("ann@example.org");
		((EditText) mSync.findViewById(R.id.sync_password)).setText(password);
		mSync.findViewById(R.id.sync_next).performClick();
	}

	private AlertDialog waitForDialog(String title) throws Exception {
		// The title is a CharSequence, so String.valueOf makes it comparable with equals.
		AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theAccountsSubscriptionsBecomeChannels() throws Exception {
		next("secret");
		waitForDialog("Synchronization successful!");
		ChannelManager channels = new ChannelManager(mSync);
		assertNotNull(channels.getChannel("http://127.0.0.1/a.xml"));
		assertEquals("Feed 2", channels.getChannel("http://127.0.0.1/b.xml").getChannelName());
	}

	@Test
	public void aWrongPasswordFailsTheLoginAndTryAgainUsesTheForm() throws Exception {
		next("wrong");
		AlertDialog failed = waitForDialog("Login failed!");
		((EditText) mSync.findViewById(R.id.sync_password)).setText("secret");
		failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitForDialog("Synchronization successful!");
	}

	@Test
	public void aServiceThatDoesNotAnswerFailsTheSync() throws Exception {
		System.setProperty("rss.reader.server", "http://127.0.0.1:9");
		next("secret");
		waitForDialog("Synchronization failed!");
	}
}

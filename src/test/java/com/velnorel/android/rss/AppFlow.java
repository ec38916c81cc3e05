package com.velnorel.android.rss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.ui.CategoryActivity;
import com.velnorel.android.rss.ui.LicenseActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as a user does: from the launcher, through the licence, to the category screen.
 */
public final class AppFlow {

	public static CategoryActivity startAccepted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityHost.connectService(RuntimeEnvironment.getApplication().getString(R.string.service));
		CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		LicenseActivity license = (LicenseActivity) next(launcher);
		license.findViewById(R.id.btn_accept_license).performClick();
		CategoryActivity categories = (CategoryActivity) next(license);
		waitFor(() -> categories.getListAdapter().getCount() == 3);
		return categories;
	}

	/** Starts the activity that the given one started last, as the system would. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("an activity was started", intent != null);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for work the app does on its threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Stores a channel as a feed the app already has; returns its id. */
	public static int addChannel(Context context, String name, String url, int categoryId) {
		Channel channel = new Channel();
		channel.setChannelName(name);
		channel.setChannelURL(url);
		channel.setParentId(categoryId);
		new ChannelManager(context).addChannel(channel);
		return new ChannelManager(context).getChannel(url).getChannelId();
	}

	/** A context menu item for a list row. */
	public static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}
}

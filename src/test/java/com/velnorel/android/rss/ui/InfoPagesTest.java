/*
 * Drives the help, about and licence screens under Robolectric and checks which asset page each
 * screen's WebView shows. page() finds the WebView in a screen's view tree, shown() reads the last
 * URL loaded into it, and back() presses the back key. The help test follows a link, goes back
 * within the page history, then closes the screen. The licence test fires the page's link handling
 * directly and checks the page shown by each screen it opens.
 */
package com.velnorel.android.rss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class InfoPagesTest {

	// Searches depth-first, parent before children, and returns the first WebView met, or null
	// when the tree holds none.
	private static WebView page(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = page(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String shown(Activity activity) {
		return shadowOf(page(activity.getWindow().getDecorView())).getLastLoadedUrl();
	}

	// Sends a full press, down then up, as a real key gives it, so back handling that waits for
	// the key's release also runs.
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void helpFollowsALinkGoesBackAndCloses() throws Exception {
		CategoryActivity categories = AppFlow.startAccepted();
		shadowOf(categories).clickMenuItem(5);
		HelpActivity help = (HelpActivity) AppFlow.next(categories);
		assertEquals("file:///android_asset/help.html", shown(help));
		// the link is followed; the renderer, which Robolectric lacks, records both pages
		WebView view = page(help.getWindow().getDecorView());
		view.loadUrl("file:///android_asset/help_channels.html");
		shadowOf(view).pushEntryToHistory("file:///android_asset/help.html");
		shadowOf(view).pushEntryToHistory("file:///android_asset/help_channels.html");
		back(help);
		// getUrl gives the earlier entry, help.html, once back has stepped past
		// help_channels.html.
		assertEquals("file:///android_asset/help.html", view.getUrl());
		assertFalse(help.isFinishing());
		shadowOf(help).clickMenuItem(0);
		assertTrue(help.isFinishing());

		// The category screen is still there after Help closes and opens About from its menu.
		shadowOf(categories).clickMenuItem(6);
		assertEquals("file:///android_asset/about.html", shown(AppFlow.next(categories)));
	}

	@Test
	public void theLicencePageLinksOpenTheLicenceInformationPages() {
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
		WebView view = page(license.getWindow().getDecorView());
		assertEquals("file:///android_asset/license.html", shadowOf(view).getLastLoadedUrl());
		// Calling the client stands in for a tap on a link. The query part, such as
		// "?LicenseInfo", picks the screen to open and is gone from the URL that screen loads.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"file:///android_asset/licence_info.html?LicenseInfo");
		assertEquals("file:///android_asset/licence_info.html", shown(AppFlow.next(license)));
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"file:///android_asset/open_source_license.html?OpenSourceLicense");
		assertEquals("file:///android_asset/open_source_license.html", shown(AppFlow.next(license)));
	}
}

/*
 * Exercises the category list: the licence gate at first start, adding, renaming and deleting
 * categories, and the options menu that launches the other screens. Most tests start from
 * AppFlow.startAccepted, act through menus and dialogs, and read the results back from both the
 * list adapter and CategoryManager.
 */
package com.velnorel.android.rss.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnorel.android.rss.ActivityHost;
import com.velnorel.android.rss.AppFlow;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class })
public class CategoryActivityTest {

	// Builds a fresh row view from the adapter, with no view to recycle, so its text can be read
	// without laying out the list.
	private static String rowText(CategoryActivity activity, int position, int viewId) {
		ListAdapter adapter = activity.getListAdapter();
		View row = adapter.getView(position, null, activity.getListView());
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	// Returns the latest dialog after OK: an alert when the name is refused, otherwise whatever
	// dialog was last shown; the tests here use menu id 0 as the add-category item.
	private static AlertDialog submitName(CategoryActivity activity, int menuId, String name) {
		shadowOf(activity).clickMenuItem(menuId);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.addName)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startShowsTheLicenceUntilAcceptedThenTheDefaultCategoriesWithChannelCounts() throws Exception {
		CategoryActivity activity = AppFlow.startAccepted();
		assertTrue(SystemUtil.hasAcceptLicence(activity));
		assertEquals("News", rowText(activity, 0, R.id.category_name));
		// The icon view shows the channel count, which is two for News on a fresh start.
		assertEquals("2", rowText(activity, 0, R.id.category_icon));
	}

	@Test
	public void declineClosesTheAppAndLeavesTheLicenceUnaccepted() {
		// Without an accepted licence the launcher finishes at once and the licence screen
		// follows.
		CategoryActivity launcher = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		LicenseActivity license = (LicenseActivity) AppFlow.next(launcher);
		license.findViewById(R.id.btn_decline_license).performClick();
		assertTrue(license.isFinishing());
		assertFalse(SystemUtil.hasAcceptLicence(license));
		// Declining starts nothing further, so the app just closes.
		assertEquals(null, shadowOf(license).getNextStartedActivity());
	}

	@Test
	public void addCategoryRefusesEmptyAndExistingNames() throws Exception {
		CategoryActivity activity = AppFlow.startAccepted();
		submitName(activity, 0, "Sports");
		// Three default categories plus Sports give four rows.
		assertEquals(4, activity.getListAdapter().getCount());

		// A name made only of spaces counts as empty.
		AlertDialog alert = submitName(activity, 0, "  ");
		assertEquals(activity.getString(R.string.name_empty), shadowOf(alert).getMessage().toString());
		alert = submitName(activity, 0, "Sports");
		assertEquals(activity.getString(R.string.name_existed), shadowOf(alert).getMessage().toString());
		// Neither refused name reached the database, so the count is still four.
		assertEquals(4, new CategoryManager(activity).getCategoryCount());
	}

	@Test
	public void renameAndDeleteOneAndSeveralCategories() throws Exception {
		CategoryActivity activity = AppFlow.startAccepted();
		// hiding check boxes that were never shown changes nothing
		activity.hideCheckBoxes();
		// Context item 7 on row 0 opens the rename dialog for the first category.
		activity.onContextItemSelected(AppFlow.contextItem(7, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.renameText)).setText("Headlines");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		CategoryManager categories = new CategoryManager(activity);
		assertTrue(categories.isCategoryExist("Headlines"));

		// Item 8 deletes once the confirmation below is accepted; the list updates later, so the
		// test polls until two rows remain.
		activity.onContextItemSelected(AppFlow.contextItem(8, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.waitFor(() -> activity.getListAdapter().getCount() == 2);

		// Menu item 2 shows the delete bar; its toggle checks every row, so OK plus the
		// confirmation removes all of them.
		shadowOf(activity).clickMenuItem(2);
		View buttons = activity.findViewById(R.id.group_deletebuttons);
		buttons.findViewById(R.id.toggle).performClick();
		buttons.findViewById(R.id.ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppFlow.waitFor(() -> activity.getListAdapter().getCount() == 0);
		assertEquals(0, categories.getCategoryCount());
	}

	@Test
	public void optionsMenuOpensItsScreens() throws Exception {
		CategoryActivity activity = AppFlow.startAccepted();
		// The two arrays are paired by index; getNextStartedActivity consumes each intent, so each
		// check sees only the intent from its own click.
		int[] items = { 1, 3, 10, 5, 6, 24 };
		Class<?>[] screens = { AddChannelActivity.class, ConfigActivity.class, SyncActivity.class,
				HelpActivity.class, AboutActivity.class, LicenseActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}

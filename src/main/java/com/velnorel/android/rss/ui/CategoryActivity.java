/*
 * Shows the main screen that lists feed categories and lets the user rename, delete and export
 * them, with checkbox modes for deleting or exporting several at once. Categories come from a
 * database cursor wrapped in a CategoryListAdapter. On first run, a background thread fills the
 * database from an OPML file and then posts a message so the list refreshes on the UI thread. The
 * activity binds to the RSS service and registers a callback. An export asks OpmlFileSaveActivity
 * for a file name, starts a service export task, and matches that task's id when the callback
 * reports the result.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velnorel.android.listadapters.CategoryListAdapter;
import com.velnorel.android.listadapters.StateCursorAdapter;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.service.IRSSReaderService;
import com.velnorel.android.rss.service.IRSSReaderServiceCallback;
import com.velnorel.android.rss.service.ResultWrapper;
import com.velnorel.android.rss.ui.dialogcreators.CategoryDialogCreator;
import com.velnorel.android.rss.util.HtmlUtil;
import com.velnorel.android.rss.util.OpmlService;
import com.velnorel.android.rss.util.SystemUtil;
import com.velnorel.android.rss.util.ThreadUtil;
import com.velnorel.android.rss.util.ViewUtil;
import com.sun.syndication.feed.opml.Opml;
import com.sun.syndication.feed.opml.Outline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends AbstractRSSReaderActivity {
    /**
     * Left width passed to showCheckBoxes for both the delete and the export button groups.
     */
    private static final int SCREEN_LEFT_WIDTH = 54;

	/**
	 * Static, so every instance hands the same wrapper to the base class through
	 * onGenerateDialogWrapper.
	 */
	private static final AbstractDialogShowerActivity.DialogWrapper mDialogWrapper = new AbstractDialogShowerActivity.DialogWrapper();

	public static final String KEY_FOCUS_POSITION = "focuse_position";

	public static final String KEY_FIRST_VISIBLE_POSITION = "first_visible_position";

	/**
	 * Set in onContextItemSelected and read later by onCreateDialog for the rename and
	 * single-delete dialogs; being static, it outlives any one activity instance.
	 */
	private static int mSelectedPosition = -1;

	/**
	 * Id of the category under the last context menu; onActivityResult uses it to collect channel
	 * ids for a single-category export.
	 */
	private static int mCategoryId = 0;

	/**
	 * Id returned by startExportOPML; -1 means no export is pending, and the callback resets it to
	 * -1 once that task reports.
	 */
	private static int mExportTaskId = -1;

	/**
	 * Number of live instances: onCreate increments it and onDestroy decrements it.
	 */
	private static int mMainScreenCount = 0;

	/**
	 * Channel ids gathered by onPositiveButton for a multi-category export and consumed when
	 * REQUEST_EXPORT_MULTIPLE returns.
	 */
	private static int[] mChannelIdArray = null;

	private static IRSSReaderService mService = null;

	private static ProgressDialog mProcessDialog = null;

	/**
	 * Option and context ids all go through the same onMenuItemSelected switch, so they must stay
	 * distinct; the sync id is in fact added to the options menu.
	 */
	private final int OPTION_MENU_ADD_CATEGORY_ID = 0;

	private final int OPTION_MENU_ADD_CHANNEL_ID = 1;

	private final int OPTION_MENU_DELETE_ID = 2;

	private final int OPTION_MENU_SETTINGS_ID = 3;

	private final int OPTION_MENU_EXPORT_MULTIPLE_ID = 4;

	private final int OPTION_MENU_HELP_ID = 5;

	private final int OPTION_MENU_ABOUT_ID = 6;

	private final int CONTEXT_MENU_RENAME_ID = 7;

	private final int CONTEXT_MENU_DELETE_ID = 8;

	private final int CONTEXT_MENU_EXPORT_SINGLE_ID = 9;

	private final int CONTEXT_MENU_SYNC_GOOGLE_READER_ID = 10;
	
	/**
	 * Dialog ids pass through showDialog or removeAndShowDialog and are switched on in
	 * onCreateDialog.
	 */
	private final int DIALOG_RENAME_ID = 20;

	private final int DIALOG_ADD_ID = 21;

	private final int DIALOG_DELETE_MULTIPLE_ID = 22;

	private final int DIALOG_DELETE_SINGLE_ID = 23;

	private final int OPTION_MENU_LICENSE_ID = 24;

	private final int REQUEST_EXPORT_SINGLE = 30;

	private final int REQUEST_EXPORT_MULTIPLE = 31;

	/**
	 * Message codes for mHandler.
	 */
	private final int HANDLER_EXPORT_FINISH = 40;

	private final int HANDLER_EXPORT_ERROR = 41;

	private final int MSG_OBTAIN_DATA = 42;

	private final int CONFIG_ACTIVITY_CREATE = 0;

	/**
	 * Layout ids of the button groups; showCheckBoxes receives them, and they come back as
	 * buttonGroupId in onPositiveButton.
	 */
	private static final int BUTTONGROUP_DELTE_ID = R.id.group_deletebuttons;

    private static final int BUTTONGROUP_EXPORT_ID = R.id.group_exportbuttons;

	/**
	 * Restored from the saved state and used by onResume to scroll the list back.
	 */
	private int mFocusPosition = 0;

	private int mFirstVisiblePosition = 0;

	private CategoryListAdapter mAdapter = null;

	private CategoryManager mCategoryManager = null;

	private ChannelManager mChannelManager = null;

	private ListView mListView = null;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If there are any selected checkbox showing, disable main menu.
		if (isCheckBoxesShowing()) {
			// Returning false while checkbox mode is active keeps the options menu from showing.
			return false;
		}

		// If there are no categories, disable "add channel",
		// "delete" and "export" menu.
		if (mAdapter != null) {
			int count = mAdapter.getCategoryCount();
			// With no categories, adding a channel, deleting and exporting have nothing to act on,
			// so those items are greyed out.
			if (count <= 0) {

				MenuItem item = menu.findItem(OPTION_MENU_ADD_CHANNEL_ID);
				if(item != null)
					item.setEnabled(false);
				
				item = menu.findItem(OPTION_MENU_DELETE_ID);
				if(item != null)
					item.setEnabled(false);
				
				item = menu.findItem(OPTION_MENU_EXPORT_MULTIPLE_ID);
				if(item != null)
					item.setEnabled(false);
			} else {
				// Should enable the menu.
				MenuItem item = menu.findItem(OPTION_MENU_ADD_CHANNEL_ID);
				if(item != null)
					item.setEnabled(true);
				
				item = menu.findItem(OPTION_MENU_DELETE_ID);
				if(item != null)
					item.setEnabled(true);
				
				item = menu.findItem(OPTION_MENU_EXPORT_MULTIPLE_ID);
				if(item != null)
					item.setEnabled(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// If there are any selected checkbox showing, disable main menu.
		if (isCheckBoxesShowing()) {
			// No menu is built while checkbox mode is active.
			return false;
		}

		menu.add(0, OPTION_MENU_ADD_CATEGORY_ID, 0, R.string.add_category)
				.setIcon(R.drawable.menu_add_category);

		menu.add(0, OPTION_MENU_ADD_CHANNEL_ID, 0, R.string.add_channel)
				.setIcon(R.drawable.menu_add_channel_gray);

		menu.add(0, OPTION_MENU_DELETE_ID, 0, R.string.delete).setIcon(
				R.drawable.menu_remove_all);

		menu.add(0, OPTION_MENU_SETTINGS_ID, 0, R.string.settings).setIcon(
				R.drawable.menu_settings);

		menu.add(0, OPTION_MENU_EXPORT_MULTIPLE_ID, 0, R.string.export)
				.setIcon(R.drawable.menu_export);

		menu.add(0, CONTEXT_MENU_SYNC_GOOGLE_READER_ID, 0, R.string.sync_google_reader);
		
		menu.add(0, OPTION_MENU_HELP_ID, 0, R.string.help);
		
		menu.add(0, OPTION_MENU_ABOUT_ID, 0, R.string.about);

		menu.add(0, OPTION_MENU_LICENSE_ID, 0, R.string.license);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item == null) {
			return false;
		}

		switch (item.getItemId()) {
		case OPTION_MENU_ADD_CATEGORY_ID:
			removeAndShowDialog(DIALOG_ADD_ID);
			break;

		case CONTEXT_MENU_SYNC_GOOGLE_READER_ID:{
			Intent intent = new Intent(this, SyncActivity.class);
			startActivity(intent);
		}
			break;
		case OPTION_MENU_ADD_CHANNEL_ID: {
			Intent intent = new Intent(this, AddChannelActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
			break;

		case OPTION_MENU_DELETE_ID:
			// Delete and export both switch the list into checkbox mode with their own button
			// group; the choice is then handled in onPositiveButton.
			mSelectAllValue = true;
			showCheckBoxes(BUTTONGROUP_DELTE_ID, SCREEN_LEFT_WIDTH);
			break;

		case OPTION_MENU_EXPORT_MULTIPLE_ID: {
			mSelectAllValue = true;
			showCheckBoxes(BUTTONGROUP_EXPORT_ID, SCREEN_LEFT_WIDTH);
		}
			break;
		case OPTION_MENU_HELP_ID: {
			Intent intent = null;
			
			intent = new Intent(this, HelpActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// Help, about and license return here without calling super.
			return true;
		}
		case OPTION_MENU_ABOUT_ID:{
			Intent intent = new Intent(this, AboutActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return true;
		}
		case OPTION_MENU_SETTINGS_ID:
			// This Intent is declared without braces, so it stays in scope for the whole switch;
			// the license case reuses it without declaring it again.
			Intent intent = new Intent(this, ConfigActivity.class);
			startActivityForResult(intent, CONFIG_ACTIVITY_CREATE);
			break;
		case OPTION_MENU_LICENSE_ID: {
			intent = new Intent(this, LicenseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return true;
		}
		default:
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Row index of the long-pressed category.
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		// Set context menu header, the value is category name.
		String title = HtmlUtil.removeHtmlStyle(
				mAdapter.getItemName(pos).trim());
		// A blank name after HTML removal falls back to a default header.
		if (title == null || title.trim().equals("")) {
			title = getString(R.string.context_menu_default_title);
		}
		menu.setHeaderTitle(title);
		menu.add(0, CONTEXT_MENU_RENAME_ID, 0, R.string.rename);
		menu.add(0, CONTEXT_MENU_DELETE_ID, 0, R.string.delete);
		menu.add(0, CONTEXT_MENU_EXPORT_SINGLE_ID, 0,
				R.string.export_multiple_categories);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position and category id are kept in statics, because the dialogs and the export
		// result run after this call returns.
		mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo()).position;
		mCategoryId = (int) mAdapter.getItemId(mSelectedPosition);
		int id = item.getItemId();
		switch (id) {
		case CONTEXT_MENU_RENAME_ID:
			removeAndShowDialog(DIALOG_RENAME_ID);
			break;
		case CONTEXT_MENU_DELETE_ID:
			removeAndShowDialog(DIALOG_DELETE_SINGLE_ID);
			break;
		case CONTEXT_MENU_EXPORT_SINGLE_ID: {
			int count = mChannelManager.getChannelCount(mCategoryId);
			// An export with no channels would produce nothing, so the user gets a toast and the
			// item counts as handled.
			if (count == 0) {
				Toast.makeText(this, R.string.export_no_channel,
						Toast.LENGTH_LONG).show();
				return true;
			}
			Intent intent = new Intent(this, OpmlFileSaveActivity.class);
			// The category name is offered as the default file name; the chosen path comes back as
			// REQUEST_EXPORT_SINGLE.
			intent.putExtra("filename", mAdapter
					.getItemName(mSelectedPosition));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, REQUEST_EXPORT_SINGLE);
		}
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	// 创建完毕后就会被调用的函数
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mMainScreenCount++;
		
		if (mMainScreenCount > 1) {
			// finish() only schedules closing, so the rest of onCreate still runs for this extra
			// instance.
			finish();
		}
		this.setTheme(android.R.style.Theme_Light);
	// Window features must be requested before setContentView.
	requestWindowFeature(Window.FEATURE_LEFT_ICON);

		try { 
			setContentView(R.layout.main_frame);
		} catch (Exception ex) {
			finish();
		}

		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.feed_title_icon);
		setTitle(R.string.category_title);
		// 检查是否同意了License，如果没有同意，则显示License界面并结束当前Activity。
		if (!SystemUtil.hasAcceptLicence(this)) { 
			//启动一个欢迎界面，然后关闭当前Activity 
			super.onCreate(savedInstanceState);
			
			Intent licenceIntent = new Intent(this, LicenseActivity.class);
			licenceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivityIfNeeded(licenceIntent, 0);
			this.finish();
		} else {
			// onCreateListAdapter reads mCategoryManager, so the managers must exist before the
			// adapter is built.
			Constant.gAppContext = this;
			mCategoryManager = new CategoryManager(this);
			mChannelManager = new ChannelManager(this);
			mListView = getListView();
			mListView.setItemsCanFocus(true);
			mListView.requestFocus();
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			if (savedInstanceState != null) {
				mFocusPosition = savedInstanceState.getInt(KEY_FOCUS_POSITION);
				mFirstVisiblePosition = savedInstanceState
						.getInt(KEY_FIRST_VISIBLE_POSITION);
			}

			// bindService
			Intent intentForService = new Intent(getString(R.string.service));
			// The service is found by the action string in resources; mConnection registers the
			// callback once the binding completes.
			bindService(intentForService, mConnection,
					Context.BIND_AUTO_CREATE);

			super.onCreate(savedInstanceState);
		}
	}

	// 恢复的时候会被调用
	@Override
	protected void onResume() {
		mInstance = this;
		
		if (mListView != null) {
			// The focused row is kept at most three rows below the top, at 64 pixels per row. For
			// example, focus 10 with first visible 4 gives min(6, 3) = 3, which is 192 pixels;
			// focus 5 with first visible 4 gives 64 pixels.
			int distance = mFocusPosition - mFirstVisiblePosition > 3 ? 3
					: mFocusPosition - mFirstVisiblePosition; 
			getListView().setSelectionFromTop(mFocusPosition,
					distance * 64);
		} 
		if (mAdapter != null) { 
			// Refreshes the list so it picks up changes made in other screens.
			mAdapter.refresh();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		try {
			// On the license path nothing was bound, so unbinding can throw; the exception is only
			// logged.
			unbindService(mConnection);
		} catch (Exception ex) {

			Debugger.print(ex);

		}

		if (mAdapter != null) {
			// Detaches the cursor from the adapter before the activity goes away.
			mAdapter.changeCursor(null);
		}

		super.onDestroy();

		mMainScreenCount--;
	}
 
	@Override
	protected void onPause() {
		try {
			// Dismisses the progress dialog on pause so it is not left attached; any error here is
			// ignored.
			if (mProcessDialog != null) {
				mProcessDialog.dismiss();
				mProcessDialog = null;
			}
		} catch (Exception ex) {
		}
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A new creator is built on each call with the current adapter; the rename and
		// single-delete dialogs take mSelectedPosition as it stands at that moment.
		CategoryDialogCreator dialogCreator = new CategoryDialogCreator(this,
				mAdapter);
		Dialog dialog = null;

		switch (id) {
		case DIALOG_RENAME_ID:
			dialog = dialogCreator.createRenameDialog(DIALOG_RENAME_ID,
					mSelectedPosition);
			break;
		case DIALOG_ADD_ID:
			dialog = dialogCreator.createAddDialog(DIALOG_ADD_ID);
			break;
		case DIALOG_DELETE_MULTIPLE_ID:
			dialog = dialogCreator.createRemoveCheckedAlert();
			break;
		case DIALOG_DELETE_SINGLE_ID:
			dialog = dialogCreator.createRemoveSingleAlert(mSelectedPosition);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// extras stays null when the child activity returned no intent.
		Bundle extras = null;
		if (intent != null) {
			extras = intent.getExtras();
		}

		if (requestCode == REQUEST_EXPORT_MULTIPLE) {
			// 将全部已选项设置为未选
			if (mAdapter != null)
				mAdapter.setAllItemsChecked(false);

			if (resultCode == Activity.RESULT_OK && extras != null) {
				String filePath = extras
						.getString("filename");

				// 通知service开始导出
				try {
					// With no connected service, no export is started.
					if (mService == null)
						return;
					mExportTaskId = mService.startExportOPML(filePath,
							mChannelIdArray);
				} catch (Exception ex) {
					Debugger.print(ex);
				}
			}

		}

		if (requestCode == REQUEST_EXPORT_SINGLE && extras != null) {
			String filePath = extras
					.getString("filename");
			// Channel ids are re-read from the database for the category saved in mCategoryId.
			int[] channelId = mChannelManager.listChannelId(mCategoryId);

			try {
				if (mService != null)
					mExportTaskId = mService
							.startExportOPML(filePath, channelId);

			} catch (Exception ex) {
				Debugger.print(ex);
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null && mListView != null) {
			// Saves the selected row and the first visible row, which onCreate restores for
			// onResume.
			outState.putInt(KEY_FOCUS_POSITION, mListView
					.getSelectedItemPosition());
			outState.putInt(KEY_FIRST_VISIBLE_POSITION, mListView
					.getFirstVisiblePosition());
		}
	}

	@Override
	protected AbstractDialogShowerActivity.DialogWrapper onGenerateDialogWrapper() {
		return mDialogWrapper;
	}

	// Get category info from opml file
	// update ui for create ListView;
	protected void updateUIByOPML() {
		if (mProcessDialog != null) {
			mProcessDialog.dismiss();
			mProcessDialog = null;
		}
		// Any earlier progress dialog is replaced. The import runs off the UI thread, and
		// MSG_OBTAIN_DATA brings the list refresh back through mHandler.
		mProcessDialog = ViewUtil.showProgressDialog(this, null,
				getString(R.string.progress_info), true, false, null);

		new Thread() {
			@Override
			public void run() {
				initImportOPML();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_OBTAIN_DATA));
			}
		}.start();

	}

	// get data from OPML
	protected void initImportOPML() {
		List<Outline> OPMLCategorylList = new ArrayList<Outline>();
		try {

			Opml opml = null;

			// Tries the OPML file saved in private app storage first, then the bundled raw
			// resource; if both fail, the list stays empty and nothing is added.
			try {
				opml = OpmlService.importOpml(
						openFileInput(getResources().getString(R.string.opml_file_name)));
				OPMLCategorylList = opml.getOutlines();
			} catch (Exception ex) { 
				try {
					opml = OpmlService
							.importOpml(getResources().openRawResource(
									R.raw.category_opml));
					OPMLCategorylList = opml.getOutlines();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			
		} finally {
			
		}

		// read category and channel to DB
		if (OPMLCategorylList != null) {
			// Each top-level outline becomes a category named by its trimmed text. Its id is
			// looked up by that same name, and each child outline is stored as a channel under
			// that id.
			for (int i = 0; i < OPMLCategorylList.size(); i++) {

				try {

					Outline outlineCa = OPMLCategorylList.get(i);
					mCategoryManager.addCategory(outlineCa.getText().trim());
					int pId = mCategoryManager.getCategoryId(outlineCa
							.getText().trim());
					List<Outline> OPMLChannelList = outlineCa.getChildren();
					if (OPMLChannelList != null) {

						for (int j = 0; j < OPMLChannelList.size(); j++) {

							Outline outlineCh = OPMLChannelList.get(j);
							Channel c = new Channel(outlineCh); // 由OPML中的Outline对象创建Channel
							c.setParentId(pId);
							mChannelManager.addChannel(c);

						}
					}
				} catch (Exception ex) {

					// A failure on one category is logged and the loop goes on with the next.
					Debugger.print(ex);
				}
			}
		}
	}

	// 列表项点击事件
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		if (isCheckBoxesShowing()) {
			// In checkbox mode a tap toggles the row's check instead of opening it.
			boolean isChecked = mAdapter.isItemChecked(position);
			mAdapter.setItemChecked(position, !isChecked);
		} else {

			// A category without channels is not opened; a toast explains why.
			if (mAdapter.getChannelCount(position) <= 0) {

				Toast.makeText(this, R.string.no_channel_in_category,
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(this, ChannelActivity.class);

			// The row id is the category id, narrowed to int for ChannelActivity.
			intent.putExtra("category_id", (int) id);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			startActivity(intent);
		}
	}

	@Override
	protected StateCursorAdapter onCreateListAdapter() {
		StateCursorAdapter adapter = null;

		// Without an accepted license this returns null after finishing.
		if (!SystemUtil.hasAcceptLicence(this)) {
			// 如果没有合法程序结束。
			finish();
		} else {

			// The first-run import is asynchronous, so the cursor below may still be empty; the
			// handler refreshes the list when the import ends, and the empty-list toast is skipped
			// on first run.
			boolean isFirstRun = ViewUtil.isFirstRun(this);
			if (isFirstRun) { // 隐含条件，当到此行代码时分类已经被同意lisence
				updateUIByOPML(); 
			}

			Cursor cursor = mCategoryManager.listCategorysCursor();
			if (cursor == null) { 
				// A null cursor is treated as a database error: a toast, finish, and then the
				// process exits with status 1.
				Toast.makeText(this, R.string.error_database, Toast.LENGTH_LONG)
						.show();
				finish();
				new Thread() {
					@Override
					public void run() {
						// 延时保证在程序结束前有时间显示Toast
						ThreadUtil.sleepWithOutException(3000L);
						System.exit(1);
					}
				}.start();
				System.exit(1);
			} else {

				if (!isFirstRun && (cursor == null || cursor.getCount() <= 0)) {
					Toast.makeText(this, R.string.no_category,
							Toast.LENGTH_SHORT).show();
				}
 
				// Binds the category_name column to the name view; R.id.checked is the id of the
				// checkbox view.
				mAdapter = new com.velnorel.android.listadapters.CategoryListAdapter(this,
						R.layout.category_row, cursor,
						new String[] { "category_name" },
						new int[] { R.id.category_name }, R.id.checked);

				adapter = mAdapter;
			}
		}

		return adapter;
	}

	@Override
	protected void onCancelButton(int buttonGroupId, Button button) {
		// Cancelling leaves checkbox mode and clears every check.
		hideCheckBoxes();
		mAdapter.setAllItemsChecked(false);
	}

	@Override
	public void showCheckBoxes(int buttonGroupId, int leftWidth) {
		ListView listView = getListView();

		// Checkbox mode is entered only when the list has rows.
		if (listView != null && (listView.getCount() > 0)) {
			super.showCheckBoxes(buttonGroupId, leftWidth);
		}
	}

	@Override
	public void hideCheckBoxes() {
		super.hideCheckBoxes();
	};

	@Override
	protected void onPositiveButton(int buttonGroupId, Button button) {
		if (mAdapter == null || mAdapter.getCount() <= 0) {
			return;
		}

		// The action needs at least one checked category; otherwise a toast is shown and nothing
		// happens.
		if (!mAdapter.existsCheckedItems()) {
			Toast.makeText(this, R.string.no_check_item, 2000).show();
			return;
		}

		switch (buttonGroupId) {

		case BUTTONGROUP_DELTE_ID:
			showDialog(DIALOG_DELETE_MULTIPLE_ID);
			break;

		case BUTTONGROUP_EXPORT_ID:
			if (mAdapter.existsCheckedItems()) {

				// Collects the channel ids of every checked category in row order; for example,
				// checked rows holding channels {3, 5} and {8} give [3, 5, 8].
				int len = mAdapter.getCount();
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < len; i++) {
					if (mAdapter.isItemChecked(i)) {
						int[] items = mChannelManager.listChannelId((int) mAdapter
								.getItemId(i));
						for (int j = 0; j < items.length; j++) {
							list.add(items[j]);
						}
					}
				}
				// Copies the collected ids into an int array for the service call.
				mChannelIdArray = new int[list.toArray().length];
				int index = 0;
				if (mChannelIdArray != null) {
					for (int i = 0; i < list.toArray().length; i++) {
						mChannelIdArray[index++] = Integer.parseInt(list
								.toArray()[i].toString());
					}
				}
				// If the checked categories hold no channels, a toast is shown and checkbox mode
				// stays open.
				if (mChannelIdArray == null || mChannelIdArray.length == 0) {
					Toast.makeText(this, R.string.export_no_channel,
							Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent(this, OpmlFileSaveActivity.class);

				int[] checkId = mAdapter.getCheckedId();
				// Only when exactly one category is checked is its name offered as the file name.
				if (checkId != null && checkId.length == 1) {
					String filename = mAdapter.getItemNameById(checkId[0]);
					intent.putExtra("filename", filename);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, REQUEST_EXPORT_MULTIPLE);

				// Checkbox mode closes here; the checks themselves are cleared when the file
				// chooser returns.
				hideCheckBoxes();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSelectAllButton(int buttonGroupId, Button button) {
	}

	/**
	 * Created on the main thread, so messages posted from the binder callback or the import thread
	 * are handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_EXPORT_FINISH:
				Toast.makeText(CategoryActivity.this,
						R.string.export_successful, Toast.LENGTH_SHORT).show();
				break;
			case HANDLER_EXPORT_ERROR:
				Toast.makeText(CategoryActivity.this, R.string.export_failure,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_OBTAIN_DATA:
				// update ListView
				mAdapter.refresh();

				if (mProcessDialog != null) {
					mProcessDialog.dismiss();
					mProcessDialog = null;
				}
				if (mListView != null)
					mListView.requestFocus();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// Wraps the binder, then registers the callback; if either is missing, the screen is
			// closed.
			mService = IRSSReaderService.Stub.asInterface(service);

			if (mService != null && mCallback != null) {
				try {

					mService.registerCallback(mCallback);
				} catch (Exception ex) {
					Debugger
							.printError("register callback in ChannelActivity failed.");
				}
			} else {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Tries to unregister the callback when the service drops; failures are only logged.
			if (mService != null && mCallback != null) {
				try {
					mService.unregisterCallback(mCallback);

				} catch (Exception ex) {
					Debugger.print(ex);
				}
			}
		}
	};

	/**
	 * Service callbacks arrive off the UI thread, so results are posted to mHandler instead of
	 * showing toasts here.
	 */
	private IRSSReaderServiceCallback mCallback = new IRSSReaderServiceCallback.Stub() {

		@Override
		public void onResult(int taskId, int resultId, String data)
				throws RemoteException {

			Debugger.print("CategoryActivity", taskId + ":" + resultId);

			// Non-positive task ids and results from other tasks are ignored. Once the pending
			// export reports any result, even one other than success or export error, its id is
			// reset.
			if (taskId <= 0) {
				return;
			}

			// 仅仅处理export子线程的回调
			if (taskId == mExportTaskId) {
				switch (resultId) {
				case ResultWrapper.SUCCESS:
					CategoryActivity.this.mHandler.sendMessage(mHandler
							.obtainMessage(HANDLER_EXPORT_FINISH, ""));
					break;
				case ResultWrapper.ERROR_EXPORT:
					CategoryActivity.this.mHandler.sendMessage(mHandler
							.obtainMessage(HANDLER_EXPORT_ERROR, ""));
					break;
				default:
					break;
				}
				mExportTaskId = -1;
			}
		}

		// Search and auth results are not used by this screen; onAuthURL returns null.
		@Override
		public void onSearchRecvedOne(int taskId, String siteName,
				String siteUrl, String description) throws RemoteException {
		}

		@Override
		public Map onAuthURL(int taskId, String addr) throws RemoteException {
			return null;
		}

	};
}

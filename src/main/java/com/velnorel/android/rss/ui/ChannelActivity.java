/*
 * Lists the channels of one category, each with its state, and lets the user rename, delete, move,
 * refresh, export and search them. It binds to the reader service and starts refresh and OPML
 * export tasks through it. Their task ids are kept in static fields, so they outlive any one
 * instance of this screen. Results come back on a binder callback, which forwards them to
 * mHandler. mHandler then updates row states and shows toasts on the main thread. Search reloads
 * the list cursor with the keyword, and checkbox selection mode drives multi-delete and
 * multi-export.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.widget.FlySearchText;
import com.velnorel.android.listadapters.ChannelListAdapter;
import com.velnorel.android.listadapters.StateCursorAdapter;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Category;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.service.IRSSReaderService;
import com.velnorel.android.rss.service.IRSSReaderServiceCallback;
import com.velnorel.android.rss.service.ResultWrapper;
import com.velnorel.android.rss.ui.dialogcreators.ChannelDialogCreator;
import com.velnorel.android.rss.util.HtmlUtil;
import com.velnorel.android.rss.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The channels of one category (int extra "category_id"), with their unread and total counts and
 * refresh state. The channel side of CategoryActivity.
 */
public class ChannelActivity extends AbstractRSSReaderActivity {
	/**
	 * Width passed to showCheckBoxes when entering delete or export selection mode.
	 */
	private static final int SCREEN_LEFT_WIDTH = 54;

	/**
	 * Static, so every instance of this screen hands the same wrapper to the base class.
	 */
	private static final AbstractDialogShowerActivity.DialogWrapper mDialogWrapper = new AbstractDialogShowerActivity.DialogWrapper();

	/**
	 * Told which category a user chose for channels about to be added.
	 */
	public interface OnCategorySelectedListener {
		void onSelected(int categoryId, String name);
	}

	/**
	 * Option and context ids do not overlap. This matters because onMenuItemSelected below also
	 * receives context menu items before passing them on.
	 */
	private static final int OPTION_MENU_DELETE_ID = 0;
	private static final int OPTION_MENU_EXPORT_ID = 1;
	private static final int OPTION_MENU_SEARCH_ID = 2;
	private static final int CONTEXT_MENU_RENAME_ID = 3;
	private static final int CONTEXT_MENU_REFRESH_ID = 4;
	private static final int CONTEXT_MENU_CANCEL_REFRESH_ID = 5;
	private static final int CONTEXT_MENU_DELETE_ID = 6;
	private static final int CONTEXT_MENU_EXPORT_ID = 7;
	private static final int CONTEXT_MENU_CHANGE_ID = 8;

	private static final int DIALOG_RENAME_ID = 20;
	private static final int DIALOG_DELETE_MULTIPLE_ID = 21;
	private static final int DIALOG_DELETE_SINGLE_ID = 22;
	private static final int DIALOG_CHANGE_CATEGORY_ID = 23;

	/**
	 * Request code for OpmlFileSaveActivity, checked in onActivityResult.
	 */
	private static final int REQUEST_EXPORT = 30;

	/**
	 * The only message type mHandler receives.
	 */
	private static final int MSG_RESULT = 40;

	private static final int BUTTONGROUP_DELTE_ID = R.id.group_deletebuttons;
	private static final int BUTTONGROUP_EXPORT_ID = R.id.group_exportbuttons;

	/**
	 * Static, so the handle set by mConnection is seen by every instance, and startRefresh and
	 * onActivityResult do nothing while it is null.
	 */
	private static IRSSReaderService mService = null;

	/**
	 * Refresh task id to channel id, for the refreshes this screen started.
	 */
	private static final HashMap<Integer, Integer> mRefreshTasks = new HashMap<Integer, Integer>();

	/**
	 * Id of the last export task started, -1 before any. Results with this id get the export
	 * toasts.
	 */
	private static int mExportTaskId = -1;

	/**
	 * Channels chosen for the pending export, kept until the file name comes back in
	 * onActivityResult.
	 */
	private static int[] mExportChannelIds = null;

	/**
	 * 0 when the intent has no category_id extra.
	 */
	private int mCategoryId = 0;

	/**
	 * Row of the last context menu, which onCreateDialog reads for the rename, delete and move
	 * dialogs.
	 */
	private int mSelectedPosition = -1;

	private boolean mSearchStatus = false;

	/**
	 * Empty means the full list; otherwise mHandler loads the search cursor for it.
	 */
	private String mKeyword = "";

	private ChannelListAdapter mAdapter = null;

	private ChannelManager mChannelManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Light);
		setContentView(R.layout.channel_main_frame);
		mCategoryId = getIntent().getIntExtra("category_id", 0);
		mChannelManager = new ChannelManager(this);
		Category category = new CategoryManager(this).getCategory(mCategoryId);
		if (category != null) {
			setTitle(category.getCategoryName());
		}

		// Binding completes later in mConnection, which stores the service and registers
		// mCallback.
		bindService(new Intent(getString(R.string.service)), mConnection, Context.BIND_AUTO_CREATE);
		super.onCreate(savedInstanceState);

		findViewById(R.id.title_search_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing the search bar leaves search mode and empties the search text.
				mSearchStatus = false;
				((FlySearchText) findViewById(R.id.searchtext)).search("");
				findViewById(R.id.search_layout).setVisibility(View.GONE);
			}
		});
		FlySearchText search = (FlySearchText) findViewById(R.id.searchtext);
		ViewUtil.inputControl(this, search, "", Constant.EDIT_TEXT_LENGTH);
		search.setOnSearchListener(new FlySearchText.OnSearchListener() {
			public void onSearch(Editable s) {
				mKeyword = s.toString();
				// arg1 -1 asks mHandler to reload the list with the new mKeyword.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT, -1, 0));
			}
		});
	}

	@Override
	protected void onResume() {
		mInstance = this;
		if (mAdapter != null) {
			mAdapter.refresh();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			if (mService != null) {
				// Unregistering before unbinding stops results from being sent to this instance's
				// callback. Failures, such as a service already gone, are only logged.
				mService.unregisterCallback(mCallback);
			}
			unbindService(mConnection);
		} catch (Exception ex) {
			Debugger.print(ex);
		}
		if (mAdapter != null) {
			// changeCursor(null) closes the old cursor.
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	protected StateCursorAdapter onCreateListAdapter() {
		mAdapter = new ChannelListAdapter(this, R.layout.channel_row,
				mChannelManager.listChannelsToCursor(mCategoryId),
				new String[] { "channel_name" }, new int[] { R.id.channel_row_name }, R.id.checked);
		// Channels still refreshing from tasks started by an earlier instance are marked before
		// the list is first drawn, without a change notice.
		for (Integer channelId : mRefreshTasks.values()) {
			mAdapter.setStateByIdWithOutNotify(channelId, ChannelListAdapter.STATE_REFRESHING);
		}
		return mAdapter;
	}

	@Override
	protected AbstractDialogShowerActivity.DialogWrapper onGenerateDialogWrapper() {
		return mDialogWrapper;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No options menu while checkboxes are shown, so a second selection mode can't be started
		// on top of the first.
		if (isCheckBoxesShowing()) {
			return false;
		}
		menu.add(0, OPTION_MENU_DELETE_ID, 0, R.string.menu_channel_delete).setIcon(R.drawable.menu_remove_all);
		menu.add(0, OPTION_MENU_EXPORT_ID, 0, R.string.menu_channel_export).setIcon(R.drawable.menu_export);
		menu.add(0, OPTION_MENU_SEARCH_ID, 0, R.string.menu_channel_search).setIcon(R.drawable.headline_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_MENU_DELETE_ID:
			mSelectAllValue = true;
			showCheckBoxes(BUTTONGROUP_DELTE_ID, SCREEN_LEFT_WIDTH);
			break;
		case OPTION_MENU_EXPORT_ID:
			mSelectAllValue = true;
			showCheckBoxes(BUTTONGROUP_EXPORT_ID, SCREEN_LEFT_WIDTH);
			break;
		case OPTION_MENU_SEARCH_ID:
			mSearchStatus = true;
			findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.searchtext).requestFocus();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The header is the row name with HTML styling removed; a blank name falls back to a
		// default title.
		int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		String title = HtmlUtil.removeHtmlStyle(mAdapter.getItemName(pos).trim());
		if (title == null || title.trim().equals("")) {
			title = getString(R.string.context_menu_default_title);
		}
		menu.setHeaderTitle(title);
		menu.add(0, CONTEXT_MENU_RENAME_ID, 0, R.string.menu_channel_pop_rename);
		// A refreshing row offers cancel in place of refresh.
		if (mAdapter.getState(pos) == ChannelListAdapter.STATE_REFRESHING) {
			menu.add(0, CONTEXT_MENU_CANCEL_REFRESH_ID, 0, R.string.menu_channel_pop_cancel_refresh);
		} else {
			menu.add(0, CONTEXT_MENU_REFRESH_ID, 0, R.string.menu_channel_pop_refresh);
		}
		menu.add(0, CONTEXT_MENU_DELETE_ID, 0, R.string.menu_channel_pop_delete);
		menu.add(0, CONTEXT_MENU_EXPORT_ID, 0, R.string.menu_channel_pop_export);
		menu.add(0, CONTEXT_MENU_CHANGE_ID, 0, R.string.menu_channel_pop_change);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		// The row id is used as the channel id.
		int channelId = (int) mAdapter.getItemId(mSelectedPosition);
		switch (item.getItemId()) {
		case CONTEXT_MENU_RENAME_ID:
			removeAndShowDialog(DIALOG_RENAME_ID);
			break;
		case CONTEXT_MENU_REFRESH_ID:
			startRefresh(channelId);
			break;
		case CONTEXT_MENU_CANCEL_REFRESH_ID:
			cancelRefresh(channelId);
			break;
		case CONTEXT_MENU_DELETE_ID:
			removeAndShowDialog(DIALOG_DELETE_SINGLE_ID);
			break;
		case CONTEXT_MENU_EXPORT_ID:
			// A single export offers the channel's name as the file name.
			startExport(new int[] { channelId }, mAdapter.getItemName(mSelectedPosition));
			break;
		case CONTEXT_MENU_CHANGE_ID:
			removeAndShowDialog(DIALOG_CHANGE_CATEGORY_ID);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A new creator is made per dialog. It reads mSelectedPosition when the dialog is built,
		// so the dialog follows the row of the last context menu.
		ChannelDialogCreator dialogCreator = new ChannelDialogCreator(this, mAdapter);
		Dialog dialog;
		switch (id) {
		case DIALOG_RENAME_ID:
			dialog = dialogCreator.createRenameDialog(DIALOG_RENAME_ID, mSelectedPosition);
			break;
		case DIALOG_DELETE_MULTIPLE_ID:
			dialog = dialogCreator.createRemoveCheckedAlert();
			break;
		case DIALOG_DELETE_SINGLE_ID:
			dialog = dialogCreator.createRemoveSingleAlert(mSelectedPosition);
			break;
		case DIALOG_CHANGE_CATEGORY_ID:
			dialog = dialogCreator.createChangeCategoryDialog(mSelectedPosition);
			// The moved channel leaves this category's list.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					mAdapter.refresh();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// In selection mode a tap toggles the row's checkbox instead of opening the channel.
		if (isCheckBoxesShowing()) {
			mAdapter.setItemChecked(position, !mAdapter.isItemChecked(position));
			return;
		}
		// A channel with no headlines opens nothing and only shows a toast.
		if (mAdapter.getHeadlineCount(position) <= 0) {
			Toast.makeText(this, R.string.no_headline_in_channel, Toast.LENGTH_SHORT).show();
			return;
		}
		Channel channel = mChannelManager.getChannel((int) id);
		if (channel == null) {
			return;
		}
		// Tells HeadlineActivity, through a static setter, whether this row is in any state other
		// than normal, such as refreshing or back-refreshing.
		HeadlineActivity.setRefreshState(mAdapter.getState(position) != StateCursorAdapter.STATE_NORMAL);
		Intent intent = new Intent(this, HeadlineActivity.class);
		intent.putExtra("channel_id", (int) id);
		intent.putExtra("channel_name", channel.getChannelName());
		intent.putExtra("channel_url", channel.getChannelURL());
		// If a HeadlineActivity is already on top, it gets this intent instead of a new one being
		// created.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	protected void onCancelButton(int buttonGroupId, Button button) {
		mAdapter.setAllItemsChecked(false);
	}

	@Override
	protected void onSelectAllButton(int buttonGroupId, Button button) {
	}

	@Override
	protected void onPositiveButton(int buttonGroupId, Button button) {
		// Both delete and export need at least one checked row.
		if (!mAdapter.existsCheckedItems()) {
			Toast.makeText(this, R.string.no_check_item, Toast.LENGTH_SHORT).show();
			return;
		}
		if (buttonGroupId == BUTTONGROUP_DELTE_ID) {
			showDialog(DIALOG_DELETE_MULTIPLE_ID);
		} else if (buttonGroupId == BUTTONGROUP_EXPORT_ID) {
			// The ids are read before the checks are cleared. One channel lends its name to the
			// file name, while several give none.
			int[] checkedIds = mAdapter.getCheckedId();
			hideCheckBoxes();
			mAdapter.setAllItemsChecked(false);
			startExport(checkedIds, checkedIds.length == 1 ? mAdapter.getChannelName(checkedIds[0]) : null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a confirmed file choice with a bound service starts the export, using the ids
		// stored by startExport.
		if (requestCode == REQUEST_EXPORT && resultCode == Activity.RESULT_OK && intent != null
				&& mService != null) {
			try {
				mExportTaskId = mService.startExportOPML(intent.getStringExtra(OpmlFileSaveActivity.KEY_FILENMAE),
						mExportChannelIds);
			} catch (RemoteException e) {
				Debugger.print(e);
			}
		}
	}

	private void startExport(int[] channelIds, String fileName) {
		mExportChannelIds = channelIds;
		Intent intent = new Intent(this, OpmlFileSaveActivity.class);
		if (fileName != null) {
			intent.putExtra("filename", fileName);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_EXPORT);
	}

	private void startRefresh(int channelId) {
		try {
			// -1 from the service, or no service at all, means no task, so nothing is recorded and
			// the row keeps its state.
			int taskId = mService == null ? -1 : mService.startRefreshChannel(channelId);
			if (taskId != -1) {
				mRefreshTasks.put(taskId, channelId);
				mAdapter.setStateById(channelId, ChannelListAdapter.STATE_REFRESHING);
			}
		} catch (RemoteException e) {
			Debugger.print(e);
		}
	}

	private void cancelRefresh(int channelId) {
		// Only the first task found for the channel is cancelled. Its map entry and row state are
		// cleared only when a result for that task reaches mCallback.
		for (Map.Entry<Integer, Integer> task : mRefreshTasks.entrySet()) {
			if (task.getValue() == channelId) {
				try {
					mService.cancelTask(task.getKey());
				} catch (Exception e) {
					// Any failure to cancel is only logged.
					Debugger.print(e);
				}
				return;
			}
		}
	}

	/**
	 * arg1: the task id, or -1 to reload the list; arg2: the result id; obj: the channel id of a
	 * refresh.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive before the adapter exists are dropped.
			if (mAdapter == null) {
				return;
			}
			// A reload lets the keyword choose between the search cursor and the full list;
			// changeCursor closes the old cursor.
			if (msg.arg1 == -1) {
				Cursor cursor = mKeyword.length() > 0
						? mChannelManager.searchChannelsToCursor(mCategoryId, mKeyword)
						: mChannelManager.listChannelsToCursor(mCategoryId);
				mAdapter.changeCursor(cursor);
				return;
			}
			// A finished refresh or back-refresh resets its channel to normal before the result is
			// judged.
			if (msg.obj != null) {
				mAdapter.setStateById((Integer) msg.obj, StateCursorAdapter.STATE_NORMAL);
			}
			// For a back-refresh start, arg1 holds the channel id, not a task id.
			if (msg.arg2 == ResultWrapper.BACKREFRESH_START) {
				mAdapter.setStateById(msg.arg1, ChannelListAdapter.STATE_BACKREFRESHING);
			} else if (msg.arg2 == ResultWrapper.SUCCESS) {
				// A success shows a toast only for the export task; a refresh success just
				// refreshes the list.
				if (msg.arg1 == mExportTaskId) {
					Toast.makeText(ChannelActivity.this, R.string.export_successful, Toast.LENGTH_SHORT).show();
				}
			} else if (msg.arg2 != ResultWrapper.BACKREFRESH_FINISH && msg.arg2 != ResultWrapper.ERROR_CANCELED) {
				Toast.makeText(ChannelActivity.this, msg.arg1 == mExportTaskId ? getString(R.string.export_failure)
						: ResultWrapper.getErrorMessage(msg.arg2), Toast.LENGTH_SHORT).show();
			}
			mAdapter.refresh();
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stored in the static field, so other instances see it too. Registering mCallback
			// lets task results reach this instance.
			mService = IRSSReaderService.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallback);
			} catch (Exception ex) {
				Debugger.printError("register callback in ChannelActivity failed.");
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// While disconnected, refreshes and exports start nothing until the service connects
			// again.
			mService = null;
		}
	};

	/**
	 * Results come on a binder thread and go to mHandler. A background refresh carries its
	 * channel id in the message and task id -1.
	 */
	private IRSSReaderServiceCallback mCallback = new IRSSReaderServiceCallback.Stub() {
		public void onResult(int taskId, int resultId, String message) throws RemoteException {
			// A background refresh carries its channel id as decimal text in message, sent as
			// arg1. Only the finish also puts the id in obj, so that the row is reset.
			if (resultId == ResultWrapper.BACKREFRESH_START || resultId == ResultWrapper.BACKREFRESH_FINISH) {
				int channelId = Integer.parseInt(message);
				mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT, channelId, resultId,
						resultId == ResultWrapper.BACKREFRESH_FINISH ? channelId : null));
			} else if (mRefreshTasks.containsKey(taskId) || taskId == mExportTaskId) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT, taskId, resultId, mRefreshTasks.remove(taskId)));
			}
		}

		public void onSearchRecvedOne(int taskId, String siteName, String site, String description) {
		}

		public Map onAuthURL(int taskId, String addr) {
			return null;
		}
	};
}

/*
 * Shows one channel's headlines as a list and routes each user action on them. Tapping a row marks
 * it read, then opens a podcast player, a pre-downloaded page or the detail screen. The context
 * menu toggles read and lock state, deletes, browses or shares a row, and the options menu opens a
 * search bar or a multi-select delete mode. HeadlineCursorChangeRequest builds the adapter on the
 * first cursor and swaps cursors after that, while HeadlineDataSetObserver and showHeadlinesInfo
 * keep the unread and total counts current. Network checks and refresh waits run on background
 * threads and report back through mHandler, which owns the progress dialog and the refresh bar.
 * The channel id, several flags and the progress dialog are static, so they outlive one instance
 * and are shared by every instance.
 */
package com.velnorel.android.rss.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.widget.FlySearchText;
import com.velnorel.android.listadapters.HeadlineListAdapter;
import com.velnorel.android.listadapters.StateCursorAdapter;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.ui.dialogcreators.HeadlineDialogCreator;
import com.velnorel.android.rss.ui.interfaces.IMessageDialogShower;
import com.velnorel.android.rss.util.HtmlUtil;
import com.velnorel.android.rss.util.HttpConnectionUtil;
import com.velnorel.android.rss.util.ViewUtil;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class HeadlineActivity.
 */
public class HeadlineActivity extends AbstractHeadlineAnimationActivity {
	/**
	 * Handler message codes: POINT makes mHandler show the connecting dialog and LINE reports a
	 * reachable headline URL; the failure code 2 is written as a literal in connectNetByThread and
	 * mHandler.
	 */
	public static final int LINE = 1;
	public static final int POINT = 0;
	public static final String GEO_TYPE = "GEO_TYPE";
	public static final String GEO_POINT_LONGITUDE = "point_longitude";
	public static final String GEO_POINT_LATITUDE = "point_latitude";
	private static final String KEY_SEARCH_STATUS = "key_search_status";		// mark of whether searching show or not
	/**
	 * Set through setRefreshState; read by initTitleBar and by its wait thread, which hides the
	 * refresh bar once the flag turns false.
	 */
	private static boolean isRefreshing = false;								// mark of refreshing service
	/**
	 * Static, so getChannelId can report it without an instance; stays -1 until onCreate reads the
	 * channel_id extra.
	 */
	private static int mChannelId = -1; 										//current channel id
	/**
	 * False while the multi-select delete mode is on; onPrepareOptionsMenu then returns false, so
	 * the options menu is not shown.
	 */
	private static boolean mMenuVisible = true;									// mark of context menu
	
	/**
	 * Written by the browse action and read later by mHandler when the connection thread reports
	 * success, so it must be static or outlive the call that set it.
	 */
	private static String mHeadlineURL = "";									// url of the headline selected
	/**
	 * Set by the dialog's cancel listener on a user cancel. The connection thread then drops its
	 * failure message, and onResume does not show the dialog again. Each connection thread resets
	 * it to false when it starts.
	 */
	private static boolean isCanceled = false;									// mark of canceling connecting dialog
	/**
	 * Set when onDestroy cancels the dialog so the cancel listener can tell a teardown cancel from
	 * a user cancel; the listener clears it again.
	 */
	private static boolean isDestroy = false;									// mark of connecting dialog canceled by onDestroy()
	/**
	 * Ids that matched the last keyword search; onCreateListAdapter uses them to rebuild the
	 * result cursor when a keyword is set.
	 */
	private static  List<Integer> mContainKeywordList = new ArrayList<Integer>(); 	//contain keyword headline list
	/**
	 * Static so a dialog from one instance can be saved, restored and shown again after
	 * recreation; mHandler creates it on POINT and sets it to null once a connection result
	 * arrives.
	 */
	private static ProgressDialog progressDialog = null;						// progress dialog
	/**
	 * Milliseconds each mCondition.block call waits before the refresh thread checks isRefreshing
	 * again.
	 */
	private final long REFRESH_INTERVAL = 3000;								// time interval of sending refreshing state message
		
	public static final String KEY_HEADLINELISTID = "headlinelistid";
	
	public static final String KEY_HEADLINE_ID = "headlineId";
	public static final String KEY_CURRENT_POSITION = "current_position";
	public static final String KEY_SELECTION_START = "selection_start";
	public static final String KEY_SELECTION_END = "selection_end";
	public static final String KEY_KEYWORD = "keyword";
	
	/**
	 * Item ids for the context menu (0 to 5) and for the options menu (6 and 7); the menu handlers
	 * switch on them.
	 */
	private final int POPMENU_READ_UNREAD = 0;
	private final int POPMENU_LOCK_UNLOCK = 1;	
	private final int POPMENU_DELETE = 2;	
	private final int POPMENU_BROWSE = 3;	
	private final int POPMENU_SHARE = 4;
	private final int POPMENU_GEO = 5;
	private final int OPTION_MENU_SEARCH = 6;	
	private final int OPTION_MENU_DELETE_ID = 7;	
	
	/**
	 * Dialog ids passed to the dialog calls and resolved in onCreateDialog.
	 */
	private final int DIALOG_DELETE_SINGLE = 1001;
	private final int DIALOG_DELETE_MULTIPLE = 1002;
	/**
	 * Handler code posted by the refresh wait thread once isRefreshing has turned false.
	 */
	private final int MSG_CHANGE_PROGRESS_BAR = 2000;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to decide how the
	 * returned row position is found.
	 */
	private final int RES_DETAIN_DEL = 3000;
	private final int RES_PREDOWNLOAD = 4000;
	private final int RES_WEBVIEW = 5000;
	/**
	 * Row height that turns a count of rows into the pixel offset given to setSelectionFromTop;
	 * for example, 3 rows give 336.
	 */
	private final int HEIGHT_ITEM = 112;
	/**
	 * Row the list returns to in onResume; set by clicks, the context menu, saved state and
	 * activity results.
	 */
	private int mSelectedPosition = 0;
	/**
	 * Pixel offset from the top of the list for mSelectedPosition, computed in onActivityResult
	 * and applied in onResume.
	 */
	private int mSelectedPositionHeightFromTop = 0;
		
	private String mChannelURL = "";
	private String mKeyword = "";
	private Cursor mCursor = null;
	private HeadlineListAdapter mAdapter = null;
	private String  mChannelName = "";  
	private HeadlineManager mHeadlineManager = null;
	private ListView mListView = null;
	private int mHeadlineId = 0;
	private ChannelManager mChannelManager = null;	
	/**
	 * Starts closed; onDestroy opens it so the refresh wait thread stops blocking.
	 */
	private ConditionVariable mCondition = null;
	private ProgressBar mProgressBar = null;
	private HeadlineDataSetObserver mHeadlineDataSetObserver = new HeadlineDataSetObserver();
	/**
	 * Whether the search bar is shown; saved under KEY_SEARCH_STATUS and restored in
	 * onRestoreInstanceState.
	 */
	private boolean mSearchStatus = false;
	
	/**
	 * Set the refreshing state
	 */
	public static void setRefreshState(boolean isRefresh) {
		// Only the flag changes here; a title bar that is already showing learns that the refresh
		// has ended through its wait thread, which polls this value.
		isRefreshing = isRefresh;
	}
	
	/**
	 * Gets the current channel id.
	 */
	public static final int getChannelId() {
		return mChannelId;
	}
	
	/* (non-Javadoc)
	 * @see com.velnorel.android.rss.ui.AbstractHeadlineAnimationActivity#hideHeadlineCheckBox()
	 */
	@SuppressWarnings("static-access")
	@Override
	public void hideHeadlineCheckBox(){
		// The menu state is restored before the base class hides the check boxes, so the options
		// and context menus work again when delete mode ends.
		setMenuState(true);
		super.hideHeadlineCheckBox();
	}
	
	 /* (non-Javadoc)
 	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
 	 */
 	@Override
	 public boolean dispatchKeyEvent(KeyEvent event) {
		 // Back while the check box group is visible leaves delete mode and returns false without
		 // passing the key on. Any other key goes to the base class, and an exception thrown there
		 // becomes false.
		 boolean result = false;
			if (event == null) {
				result = false;
			} else {
				int keyCode = event.getKeyCode();
				
				if (keyCode ==KeyEvent.KEYCODE_BACK
						&& mViewGroupVisibility == View.VISIBLE) {
					
					hideHeadlineCheckBox();
				} else {
					try{
						result = super.dispatchKeyEvent(event);
					}catch (Exception e) {
						result = false;
					}
					
				}
			}
			return result;
	 }
	 
	 @Override
	 public boolean onTrackballEvent(MotionEvent event) {
		 // A cancelled trackball gesture gives focus back to the list.
		 if(event.getAction() == event.ACTION_CANCEL){
			 AdapterView <?> list= this.getListView();
			 list.requestFocus();
		 }
		 return super.onTrackballEvent(event);
	 }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 		  
		// Items are added only outside delete mode; in delete mode the base class still runs but
		// no entries are added.
		if ( mViewGroupVisibility == View.GONE ) {
			// The position is kept for onContextItemSelected and onCreateDialog, which act on the
			// same row.
			mSelectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo ).position;
			
			// A null or empty row name falls back to a default title; otherwise HTML styling is
			// stripped from the trimmed name.
			String title = mAdapter.getItemName(mSelectedPosition);
			if (title == null || title.equals("")) {
				title = getString(R.string.context_menu_default_title);
			}else {
				title = HtmlUtil.removeHtmlStyle(title.trim());
			}
			menu.setHeaderTitle(title);			
			
			// The id recorded here is the one the share action looks up later.
			mHeadlineId = (int)mAdapter.getItemId(mSelectedPosition);
			int stateId = mAdapter.getState(mSelectedPosition);
			// A read headline is offered "unread" and a locked one "unlock". Any other value gets
			// no read or lock entries, only delete, browse and share.
			switch (stateId) {
			case HeadlineListAdapter.STATE_READ_LOCK:
			case HeadlineListAdapter.STATE_READ_LOCK_GEO:
			case HeadlineListAdapter.STATE_READ_LOCK_PODCAST:
				menu.add(0, POPMENU_READ_UNREAD, 0, R.string.popmenu_unread);			
				menu.add(0, POPMENU_LOCK_UNLOCK, 0, R.string.popmenu_unlock);			
				
				break;
			case HeadlineListAdapter.STATE_UNREAD_LOCK:
			case HeadlineListAdapter.STATE_UNREAD_LOCK_GEO:
			case HeadlineListAdapter.STATE_UNREAD_LOCK_PODCAST:
				menu.add(0, POPMENU_READ_UNREAD, 0, R.string.popmenu_read);			
				menu.add(0, POPMENU_LOCK_UNLOCK, 0, R.string.popmenu_unlock);							
				
				break;			
			case HeadlineListAdapter.STATE_READ_UNLOCK:
			case HeadlineListAdapter.STATE_READ_UNLOCK_GEO:
			case HeadlineListAdapter.STATE_READ_UNLOCK_PODCAST:
				menu.add(0, POPMENU_READ_UNREAD, 0, R.string.popmenu_unread);			
				menu.add(0, POPMENU_LOCK_UNLOCK, 0, R.string.popmenu_lock);		

				break;
			case HeadlineListAdapter.STATE_UNREAD_UNLOCK:
			case HeadlineListAdapter.STATE_UNREAD_UNLOCK_GEO:
			case HeadlineListAdapter.STATE_UNREAD_UNLOCK_PODCAST:
				menu.add(0, POPMENU_READ_UNREAD, 0, R.string.popmenu_read);			
				menu.add(0, POPMENU_LOCK_UNLOCK, 0, R.string.popmenu_lock);	
				
				break;
			default:
				break;
			}
			// Delete, browse and share are added whatever the state.
			menu.add(0, POPMENU_DELETE, 0, R.string.popmenu_delete);			
			menu.add(0, POPMENU_BROWSE, 0, R.string.popmenu_browse);			
			menu.add(0, POPMENU_SHARE, 0, R.string.popmenu_share);			 
					
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {  
		
		// Focus is returned to the list before the chosen action runs.
		if(mListView != null&&!mListView.hasFocus()){
			mListView.requestFocus();
		}
		
        // Without an adapter no row can be acted on, so only the base class handles the item.
        if(mAdapter == null){
        	return super.onContextItemSelected(item);   
        }
        
    	switch (item.getItemId())
        {	
        case POPMENU_READ_UNREAD:       
        	// setRead and setLock take only the position, so the adapter itself flips the current
        	// read or lock state.
        	mAdapter.setRead(mSelectedPosition);        	
        	Debugger.print("child count:"+mListView.getChildCount());        	
        	
            break;
        case POPMENU_LOCK_UNLOCK:
        	mAdapter.setLock(mSelectedPosition);        	
        	
            break;
        case POPMENU_DELETE:
        	
        	// The alert for DIALOG_DELETE_SINGLE is built in onCreateDialog for mSelectedPosition.
        	removeAndShowDialog(DIALOG_DELETE_SINGLE);
        	
            break;
        case POPMENU_BROWSE:
        	// The URL is stored in the static mHeadlineURL because mHandler reads it when the
        	// connection thread reports success.
        	mHeadlineURL = mAdapter.getItemColumnValue(mSelectedPosition, 
	        		"headline_url");
        	// A missing or blank URL shows a toast and starts no connection.
        	if (mHeadlineURL == null || mHeadlineURL.trim().equals("")) {
				Toast.makeText(this, R.string.load_data_failed, Toast.LENGTH_SHORT).show();
				return super.onContextItemSelected(item);   
			}

        	connectNetByThread(mHeadlineURL);
        	
            break;
        case POPMENU_SHARE:
        	// Loads the full headline by the id recorded when the menu was built; if null comes
        	// back, nothing is shared.
        	Headline headline = mHeadlineManager.getHeadline(mHeadlineId);        	
        	if (headline != null) {        		
        		shareHeadlineByEmail(this, this, headline);        		
        	}      	        	
        	
        	
            break;
        }      
        
    	return super.onContextItemSelected(item);   
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean result = false;
		
		// Items exist only while the check box group is hidden; otherwise false is returned and
		// the menu is not shown.
		if(mViewGroupVisibility == View.GONE){
			MenuItem search = menu.add(Menu.NONE, OPTION_MENU_SEARCH, Menu.NONE, R.string.menu_channel_search);
	        search.setIcon(R.drawable.headline_search); 
			
	        MenuItem delete = menu.add(Menu.NONE, OPTION_MENU_DELETE_ID, Menu.NONE, R.string.delete_headline);
	        delete.setIcon(R.drawable.menu_remove_all);
	              
	        result = super.onCreateOptionsMenu(menu);
		}		
        
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		if(mMenuVisible){		
			// Search and delete are enabled only while the adapter's cursor is open and has at
			// least one row. With no adapter the items are left as they were.
			if(mAdapter != null){		
			Cursor cs = mAdapter.getCursor();
			if (cs == null || cs.isClosed() || (cs.getCount() <= 0)) {		
				MenuItem item = menu.findItem(OPTION_MENU_SEARCH);
				if (item != null) {
					item.setEnabled(false);
				}
				item = menu.findItem(OPTION_MENU_DELETE_ID);
				if (item != null) {
					item.setEnabled(false);	
				}		
					
			} else {
				if (cs != null && !cs.isClosed() && cs.getCount() > 0) {
					MenuItem item = menu.findItem(OPTION_MENU_SEARCH);
					if (item != null) {
						item.setEnabled(true);
					}

					item = menu.findItem(OPTION_MENU_DELETE_ID);
					if (item != null) {
						item.setEnabled(true);
					}	
				}		
			}	 
			}			      		
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {		

		switch(item.getItemId()) {  
        case OPTION_MENU_SEARCH:
        	// Search only sets the flag; initTitleBar then shows the search bar and focuses the
        	// text field.
        	mSearchStatus = true;
        	
        	initTitleBar(mChannelId);

        	break;
        	
        case OPTION_MENU_DELETE_ID:  
    		// Delete mode first turns off the menus and the list's context menu, then the base
    		// class shows the check boxes and the button group.
    		this.setMenuState(false);
        	showHeadlineCheckBox(R.id.headline_group_buttons );
        	break;
        }   
		return super.onMenuItemSelected(featureId, item);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#startManagingCursor(android.database.Cursor)
	 */
	@Override
	public void startManagingCursor(Cursor c) {
		// The adapter's cursor is read before the new cursor is managed and is then released from
		// management, so the activity stops managing the cursor the adapter was using.
		Cursor cursor = null;
		if (mAdapter != null) {
			cursor = mAdapter.getCursor();
		}
		super.startManagingCursor(c);		
		
		if (cursor != null) {
			super.stopManagingCursor(cursor);
		}
	}
	
	/**
	 * Sets the menu state.
	 * 
	 * @param visible the visible state of menu. If doesn't visible don't invoke onPrepareOptionsMenu(Menu) method when
	 * 		  any other event is triggerred. 
	 */
	public void setMenuState(Boolean visible){
		// The flag is static, so it applies to every instance; registering the list again lets
		// long presses open the context menu.
		mMenuVisible = visible;
		
		if(mListView != null){		
			if(visible){   
				registerForContextMenu(mListView);         
			}else{
				unregisterForContextMenu(mListView);
			}
		}
	}
	
	public static void shareHeadlineByEmail(Context context, IMessageDialogShower activity,
			Headline headline){
	
		// Each placeholder is filled from the headline or, when that field is null, from a default
		// string. For example, a title T, no author and a URL U give "Title: T", "Author: " plus
		// the default author and "URL:U", one per line.
		String ContentTmplate =
			"Title: [TITLE]\n" + 
			"Author: [AUTHOR]\n" +
			"URL:[URL]\n";  
				
		String title = headline.getTitle();
		String author = headline.getAuthor();
		String headlineURL = headline.getHeadlineURL();
		
		if (title != null){
			ContentTmplate = ContentTmplate.replace("[TITLE]", headline.getTitle());
		}else{
			ContentTmplate = ContentTmplate.replace("[TITLE]", context.getString(R.string.default_headline_title));
		}
		
		if (author != null){
			ContentTmplate = ContentTmplate.replace("[AUTHOR]", headline.getAuthor());
		}else{
			ContentTmplate = ContentTmplate.replace("[AUTHOR]", context.getString(R.string.default_headline_author));
		}
		
		String content;
		if (headlineURL != null){
			content = ContentTmplate.replace("[URL]", headline.getHeadlineURL());
		}else{
			content = ContentTmplate.replace("[URL]", context.getString(R.string.default_headline_url));
		}
		sendEmail(context, activity, content);
		
	}
	
	private static void sendEmail(Context context, IMessageDialogShower activity, String content){
		// ACTION_SEND with text/plain lets any app that accepts plain text take the content. With
		// none installed, startActivity throws ActivityNotFoundException and a message dialog is
		// shown instead.
		Intent intent = new Intent(Intent.ACTION_SEND);		
		intent.setType("text/plain");			
		intent.putExtra(Intent.EXTRA_TEXT, content);			
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ViewUtil.showMessageDialog(activity, 
					R.drawable.alert_dialog_icon, 
					context.getString(R.string.email_err_title), 
					context.getString(R.string.email_err_message));
		}
	}
	
	/**
	 * Default method in the AbstractHeadlineAnimationActivity to handle click event on listitems
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// In delete mode a tap toggles the row's check box; otherwise it marks the row read and
		// opens it.
		if (mAdapter != null) {
			if (mViewGroupVisibility == View.VISIBLE) {
				boolean isChecked = mAdapter.isItemChecked(position);
				mAdapter.setItemChecked(position, !isChecked);
			} else {		
				mSelectedPosition = position;
				mHeadlineId = (int) mAdapter.getItemId(mSelectedPosition);
				
				// checkHeadlineItemType must run first: it marks the row read and returns the
				// enclosure type that decides what displayDetail opens.
				String headlineItemType = checkHeadlineItemType();
				displayDetail(headlineItemType);
				super.onListItemClick(list, view, position, id);
				
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only logs; mCursor is an instance field and has not been assigned yet at this point.
		if(mCursor == null){
			Debugger.print("cursor in onCreate() is null.");
		}
		
		else if(mCursor.isClosed()){
			Debugger.print("cursor in onCreate() is closed.");
		}
		
		// Publishes this activity as the application-wide context held in Constant.
		Constant.gAppContext = this;
		
		// The theme and the no-title feature are set before setContentView, because
		// requestWindowFeature must be called before content is added. If the layout fails to
		// inflate, the activity finishes.
		setTheme(android.R.style.Theme_Light);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		try{
			setContentView(R.layout.headline_list_whole);
		}catch(Exception e){
			
			this.finish();
		}		
		

		Bundle bundle = getIntent().getExtras();

		// Without extras, the static channel id keeps its earlier value.
		if (bundle != null) {			
			mChannelId = bundle.getInt("channel_id");				
			mChannelName = bundle.getString("channel_name");
			mChannelURL = bundle.getString("channel_url");
		} 
		// On recreation, the keyword, the progress dialog's saved state and the saved row are read
		// back; the dialog object itself is still held in the static field.
		if ( savedInstanceState != null ) {
			mKeyword = savedInstanceState.getString("keyword");
			if (mKeyword == null) {
				mKeyword = "";
			}
			if (progressDialog != null) {
				progressDialog.onRestoreInstanceState(savedInstanceState);
				Debugger.print("isShowing:"+progressDialog.isShowing());
			}
			// The value comes from getSelectedItemPosition in onSaveInstanceState, which is
			// ListView.INVALID_POSITION (-1) when no row is selected.
			mSelectedPosition = savedInstanceState.getInt("focuse_position");
		}	
		// The managers and the list must exist before onCreateListAdapter or initTitleBar runs,
		// since both use them.
		mHeadlineManager = new HeadlineManager(this);
		mChannelManager = new ChannelManager(this);
		
		//Get the associated ListView
		mListView = getListView();
		//Register ListView for ContextMenu
		registerForContextMenu(mListView);
		// Starts closed so the refresh thread's block calls wait; onDestroy opens it.
		mCondition = new ConditionVariable(false);
		
		super.onCreate(savedInstanceState);
		
		//Handle touch event when click on the search button at the top of the view
		final View title_search_button = findViewById(R.id.title_search_button);
		// The search bar's close button clears the flag, runs an empty search and redraws the
		// title bar with the bar hidden.
		title_search_button.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				mSearchStatus = false;												// set the search status value to be false
				
				FlySearchText search = (FlySearchText)findViewById(R.id.searchtext);
				search.search("");
				initTitleBar(mChannelId); 
			}	
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Opening the condition makes a waiting refresh thread's block return true at once. The
		// thread then ends, and posts MSG_CHANGE_PROGRESS_BAR only if the refresh has already
		// finished.
		if (mCondition != null) {
			mCondition.open();
		}
		if (progressDialog != null) { 
			try {
				// isDestroy marks this cancel as coming from teardown for the dialog's cancel
				// listener; if cancel throws, the flag is cleared.
				progressDialog.cancel();
				isDestroy = true;
			} catch (Exception e) {
				isDestroy = false;
			}
		}

		if (mAdapter != null) {
			// The adapter drops its cursor before the base class tears down.
			mAdapter.changeCursor(null);
		}

		super.onDestroy();
}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// A dialog kept from an earlier instance is shown again unless the user cancelled it; a
		// failing show is ignored.
		if (progressDialog != null) {
			if (!isCanceled) {
				try {
					progressDialog.show();
					isCanceled = false;
				} catch (Exception e) {
					isCanceled = false;
				}
			}
		}
		// Points the base class's static mInstance at this instance each time it resumes.
		AbstractHeadlineAnimationActivity.mInstance = this;
		
		// Restores the scroll position. A row at or above the first visible row is put at the top,
		// and a row below the last visible one is placed 224 pixels down. A visible row gets the
		// offset computed in onActivityResult. For example, with rows 10 to 15 visible, row 4 goes
		// to the top and row 20 lands 224 pixels down.
		int firstVisibleItem = mListView.getFirstVisiblePosition();
		int lastVisibleItem = mListView.getLastVisiblePosition();		
		
		if ( mSelectedPosition <= firstVisibleItem ) {
			mListView.setSelection ( mSelectedPosition ); 
		} else if ( mSelectedPosition > lastVisibleItem ) {
			mListView.setSelectionFromTop(mSelectedPosition, 224 );
		}else {
			mListView.setSelectionFromTop (mSelectedPosition, mSelectedPositionHeightFromTop); 
		}
		
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The base class fills the bundle first, then the extra keys are added to it.
		super.onSaveInstanceState(outState);
		
		if (outState != null) {
			if (progressDialog != null) {
				// The dialog's own state is merged in so onCreate can hand it back to the dialog's
				// onRestoreInstanceState.
				outState.putAll(progressDialog.onSaveInstanceState());
			}
			FlySearchText search = (FlySearchText)findViewById(R.id.searchtext);
			outState.putBoolean(KEY_SEARCH_STATUS, mSearchStatus);					// save the search status
			
			if (search != null) {
				outState.putInt(KEY_SELECTION_END, search.getSelectionEnd());  			 // save the curread position if editor has initialized
				outState.putInt(KEY_SELECTION_START, search.getSelectionStart());
			}
			outState.putString("keyword", mKeyword);
			outState.putInt("focuse_position", mListView.getSelectedItemPosition());
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			// Runs after onCreate. initTitleBar is called again so the restored search flag
			// decides whether the bar shows, then the text selection saved earlier is reapplied.
			mSearchStatus = savedInstanceState.getBoolean(KEY_SEARCH_STATUS, false);	// restore the search status
			initTitleBar(mChannelId);
			
			FlySearchText search = (FlySearchText)findViewById(R.id.searchtext);
			if(search != null){
				search.setSelection(savedInstanceState.getInt(KEY_SELECTION_START), 
						savedInstanceState.getInt(KEY_SELECTION_END));						// restore the curread position
			}
		}
	}

	/**
	 * Invoked by system when handling DialogInterface events
	 *
	 * @param id the id of actived dialog
	 * @return the dialog object
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps one created dialog per id and calls this only when none exists for that
		// id. The single-delete alert is built for the row in mSelectedPosition at that moment.
		HeadlineDialogCreator creator = new HeadlineDialogCreator(this, mAdapter);
		switch(id){
		case DIALOG_DELETE_SINGLE:
			// Generate the delete alter message for single headline item		
			return creator.createRemoveSingleAlert(mSelectedPosition);
		
		case DIALOG_DELETE_MULTIPLE:
			// Generate the delete alter message for checked headline items
			return creator.createRemoveCheckedAlert();
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Invoked by the start activity method method, callback method from caller->callee activity
	 *
	 * @param requestCode - distinguish result from different Caller Activity
	 * @param resultCode 
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
		
		// Only a successful result with data moves the saved row; a cancelled or empty result
		// keeps it.
		if (resultCode == RESULT_OK && data != null) {
			int currentPosition = 0;
			if ( requestCode == RES_DETAIN_DEL ) {
				// Rows deleted in the detail screen are removed from the adapter by id.
				List<Integer> delIdList = data.getExtras().getIntegerArrayList("del_idlist") ;
				if (delIdList != null && delIdList.size() > 0) {
					for(int i = 0; i < delIdList.size(); i++) {
						if (mAdapter != null) {
							mAdapter.removeMapById(delIdList.get(i));
						}
					}
				}
				currentPosition = data.getExtras().getInt(KEY_CURRENT_POSITION);					
			}
			if ( requestCode == RES_PREDOWNLOAD ) {
				// For the pre-download viewer the extra holds a headline id, not a position, so it
				// is looked up in the adapter's id list. With no adapter the position stays 0.
				int preId = data.getExtras().getInt(KEY_CURRENT_POSITION);
				ArrayList<Integer> IDList;
				if (mAdapter != null) {
					IDList = (ArrayList<Integer>)mAdapter.getItemsId();
					currentPosition = IDList.indexOf(preId);
				}
			}
			// The two terms add up to (currentPosition - first visible row) * HEIGHT_ITEM. For
			// example, first visible row 3, old row 5 and returned row 7 give 2*112 + 2*112 = 448
			// pixels, which onResume passes to setSelectionFromTop.
			mSelectedPositionHeightFromTop = (currentPosition - mSelectedPosition) * HEIGHT_ITEM + 
			(mSelectedPosition - mListView.getFirstVisiblePosition()) * HEIGHT_ITEM;
			
			mSelectedPosition = currentPosition;
		}
		// After the web view the row stays the same and only its offset is recomputed, whatever
		// the result code.
		if ( requestCode == RES_WEBVIEW ) {
			mSelectedPositionHeightFromTop = (mSelectedPosition - mListView.getFirstVisiblePosition()) * HEIGHT_ITEM;
		}
		super.onActivityResult(requestCode, resultCode, data); 	
	}

	/* (non-Javadoc)
	 * @see com.velnorel.android.rss.ui.AbstractHeadlineAnimationActivity#onCreateListAdapter()
	 */
	@Override
	protected StateCursorAdapter onCreateListAdapter() {
		// judge if the adapter is null or if the cursor is closed
		Debugger.print("cursor in listAdapter:"+(mCursor == null));
		// An open cursor is reused. Otherwise the whole channel is loaded, or, when a keyword is
		// set, only the rows whose ids are in mContainKeywordList.
		if (mCursor == null || mCursor.isClosed()) {
			if (mKeyword.equals("")) {
				mCursor = mHeadlineManager.listHeadlineCursor(mChannelId);
			} else {
				mCursor = mHeadlineManager.listHeadlineResultCursor(mChannelId, mContainKeywordList); 		
			}
		} 
		// Called on the UI thread, runOnUiThread runs the request at once, so the adapter exists
		// before initTitleBar reads its counts and before it is returned.
		runOnUiThread(new HeadlineCursorChangeRequest(mCursor));
		initTitleBar(mChannelId);
		
		return mAdapter;
	}
	
	/* (non-Javadoc)
	 * @see com.velnorel.android.rss.ui.AbstractHeadlineAnimationActivity#onPositiveButton(int, android.widget.Button)
	 */
	@Override
	protected void onPositiveButton(int btn_flag, Button btn){
		//Check if user has selected one of the listed check box.
		//If yes, show the dialog for choosing delete or mark as read operation
		if(mAdapter.existsCheckedItems()){	    		
			// The alert for checked rows is shown only when at least one row is checked; otherwise
			// a toast says none is checked.
			showDialog(DIALOG_DELETE_MULTIPLE);
		}
			
		//Otherwise, show the hint message for no check box is selected
		else{
			Toast.makeText(this, R.string.no_check_item, Toast.LENGTH_SHORT).show();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velnorel.android.rss.ui.AbstractHeadlineAnimationActivity#onCancelButton(int, android.widget.Button)
	 */
	@Override
	protected void onCancelButton(int btn_flag, Button btn){
		// hide check box for each item
		hideHeadlineCheckBox();
	}

	/**
	 * Depends on the type of headline item, display its related podcast where user selected or details page
	 *
	 * @param type type of podcast
	 */
	protected void displayDetail(String type) {
		// The enclosure URL is read up front because a podcast match opens it directly.
		String enclosureURL = mAdapter.getItemColumnValue(mSelectedPosition, "enclosure_url");
		
		// A null type is an ordinary headline: it matches no podcast type, and the pre-downloaded
		// page or the detail page opens.
		if (type == null) {
			type = "";
		}
		// Podcast types are checked from the last index down to 0. A match opens the enclosure URL
		// with ACTION_VIEW and that MIME type, then returns without trying the pre-downloaded
		// page.
		int num = Constant.getPodcastTypeCount();
		while (num-- > 0) {
			if (type.equals(Constant.getPodcastType(num))){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(enclosureURL), type);						
				
				try {
					startActivity(intent);
					Debugger.print(intent.getData().toString());
				} catch (ActivityNotFoundException ae) {
					Debugger.print(ae);
					Toast.makeText(this, R.string.load_data_failed, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					// Any other exception from startActivity is reported as an unsupported podcast
					// type.
					Toast.makeText(this, R.string.unsupport_podcast_type, Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}
		
		// Prefer the pre-downloaded page if it exists
		Uri predownURI = Uri.withAppendedPath(Uri.parse("content://com.velnorel.provider.AndroidRSSReader.predown"), 
				mHeadlineId + "/" + mHeadlineId + ".html");
		try {
			if(mHeadlineManager.predownState(mHeadlineId) && getContentResolver().openInputStream(predownURI) != null) {				
											
				Intent intent = new Intent(this, MyWebViewActivity.class);
				intent.putExtra("headline_url", predownURI.toString());
				intent.putExtra("_id", mChannelId);
				intent.putExtra("headlineId", mHeadlineId);
				startActivityForResult(intent, RES_PREDOWNLOAD);
				return;
			}
		} catch (FileNotFoundException fne) {
			Debugger.print("File Not Found2:" + predownURI.toString());				
		}			
		
		// The detail screen gets the ids of all listed rows and this row's index so it can page
		// through them; deleted ids come back under del_idlist.
		ArrayList<Integer> mHeadlineIDList = (ArrayList<Integer>) mAdapter.getItemsId();
		Intent intent = new Intent(this, HeadlineDetailActivity.class);
		intent.putIntegerArrayListExtra("headlinelistid", mHeadlineIDList);			
		intent.putExtra(KEY_CURRENT_POSITION, mHeadlineIDList.indexOf(mHeadlineId));
		Debugger.print("HeadlneId:**************" + mHeadlineId);
		intent.putExtra("_id", mChannelId);
		intent.putExtra("channel_url", mChannelURL);			
		startActivityForResult(intent, RES_DETAIN_DEL);		
	}

	/**
	 * change the state accroding to the current state
	 * 
	 */
	private String checkHeadlineItemType() {
		// An even state counts as unread: it is lowered by one in the adapter and the headline is
		// marked read in the database. For example, state 4 becomes 3, while an odd state is left
		// as it is.
		int stateId = mAdapter.getState(mSelectedPosition);
		if (stateId % 2 == 0) {
			stateId--;
			mAdapter.setState(mSelectedPosition, stateId);
			mHeadlineManager.setReadMark(mHeadlineId, true);			
		}
		
		return mAdapter.getItemColumnValue(mSelectedPosition, "enclosure_type");
	}
	
	/**
	 * Show a progress dialog and check the connection to the headline url
	 * on a new thread; the result is posted to mHandler.
	 * 
	 * @param headlineURL the url of the headline to connect
	 */
	protected void connectNetByThread(String headlineURL) {
		if (headlineURL != null) {
			// The row is marked read and its type captured on the calling thread; only the final
			// type string is passed to the background thread.
			final String headlineItemType = checkHeadlineItemType();		
			// POINT makes mHandler create and show the progress dialog before the check starts.
			mHandler.sendMessage(mHandler.obtainMessage(POINT));
			
			new Thread() {
				public void run() {		
					// Success posts LINE with the type. Failure posts code 2 unless the user has
					// cancelled the dialog. isCanceled is reset first, so a cancel of an earlier
					// attempt does not silence this one.
					int connectMsg = LINE; 
					isCanceled = false;
					boolean isConnect = HttpConnectionUtil.isHttpConnect(headlineURL);
					if (!isConnect) {
						connectMsg = 2;
						if (!isCanceled) {
							mHandler.sendMessage(mHandler.obtainMessage(connectMsg));
						}
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(connectMsg,headlineItemType));
					}
				}     	       		        		
			}.start( );
		}
	}
	
	/**
	 * Display the sepcify type of podcast.
	 * 
	 * @param type the type of this headline's podcast
	 * @param headlineURL the url of the headline to be browsed
	 */
	protected void displayWebView(String type, String headlineURL) {
		// Uses the same podcast-type check as displayDetail, but opens the headline URL itself. An
		// ordinary page goes to MyWebViewActivity with FLAG_ACTIVITY_SINGLE_TOP and RES_WEBVIEW,
		// and the result then recomputes the row offset.
		if(type == null){
			type = "";
		}
		for (int num = Constant.getPodcastTypeCount(); num > 0;) {
			if (!type.equals(Constant.getPodcastType(--num))){
				continue;
			}
				
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(headlineURL), type);

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ae) {
				Debugger.print(ae);
				Toast.makeText(this, R.string.load_data_failed, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Debugger.print(e);
				Toast.makeText(this, R.string.unsupport_podcast_type, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		Intent intent = new Intent(this, MyWebViewActivity.class);
		intent.putExtra("headline_columns_url", headlineURL);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, RES_WEBVIEW);			
	}
	
	/**
	 * Show title information
	 */
	
	private void initTitleBar(int channelId){
		// Called on creation, when search opens or closes, on restore and from
		// onCreateListAdapter. It rebuilds the whole title bar each time, including a new search
		// listener.
		if (mSearchStatus == true) {
			findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
		} else{
			findViewById(R.id.search_layout).setVisibility(View.GONE);
		}
		
		// When the channel is not found, the title, counts, refresh bar and search field are all
		// left untouched.
		Channel channel = mChannelManager.getChannel(channelId);
		if(channel != null){
			mChannelName = channel.getChannelName().toString();
			TextView channel_name = ((TextView)findViewById(R.id.headline_list_head_title));
			channel_name.setText(mChannelName);
			
			TextView channel_unread = ((TextView)findViewById(R.id.headline_list_head_unread));
			TextView channel_total = ((TextView)findViewById(R.id.headline_list_head_total));
			
			mProgressBar = (ProgressBar)findViewById(R.id.progress_refresh);
			// mAdapter must already exist here, since its unread count and row count are read.
			channel_unread.setText(getString(R.string.unread_headlines) + mAdapter.getUnreadNum());
			channel_total.setText(getString(R.string.total_headlines) + mAdapter.getCount());
			// While a refresh runs, the bar is shown and a new thread waits on mCondition in
			// REFRESH_INTERVAL steps. The thread posts MSG_CHANGE_PROGRESS_BAR only once
			// isRefreshing has turned false, and ends silently if onDestroy opens the condition
			// first.
			if(isRefreshing){
				mProgressBar.setVisibility(View.VISIBLE);
				new Thread() {
					public void run() {
						// wait until refreshing ends or the condition is opened in onDestroy()
						while (isRefreshing && !mCondition.block(REFRESH_INTERVAL)) {
							Thread.yield();
						} 
						if (!isRefreshing) {
							mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_PROGRESS_BAR,""));
						}
					}     	       		        		
				}.start();
			}else{
				mProgressBar.setVisibility(View.GONE);
			}
			
			FlySearchText search = (FlySearchText) findViewById(R.id.searchtext);
			FlySearchText.OnSearchListener listener = new FlySearchText.OnSearchListener() {
				public void onSearch(Editable s) {
					// A non-empty keyword asks the adapter for the matching ids and loads only
					// those rows; an empty keyword reloads the whole channel. The ids are kept in
					// the static list so onCreateListAdapter can rebuild the result cursor later.
					mKeyword = s.toString();
					
					Debugger.print("search("+mChannelId+"):"+mKeyword);
					if (!mKeyword.equals("")) {
						mContainKeywordList.clear();
						mContainKeywordList = mAdapter.searchHeadlines(mKeyword, mChannelId);
						mCursor = mHeadlineManager.listHeadlineResultCursor(mChannelId, mContainKeywordList); 
							
					} else {
						mCursor = mHeadlineManager.listHeadlineCursor(mChannelId);
					}
					
					// The cursor swap goes through runOnUiThread so the adapter is only changed on
					// the UI thread.
					runOnUiThread(new HeadlineCursorChangeRequest(mCursor));
				}
			};
			
			if (mSearchStatus) {
				search.requestFocus();
			}
			// The input limit is applied before the keyword is put back, and the caret is then
			// placed after the keyword's last character.
			ViewUtil.inputControl(this, search, "", Constant.EDIT_TEXT_LENGTH);
			search.setText(mKeyword);
			search.setOnSearchListener(listener);

			search.setSelection(mKeyword.length());			
		}
	}

	/**
	 * Refresh the headline information
	 */
	private final Handler mHandler = new Handler(){   
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case POINT:
				try{
					// Each POINT replaces the static dialog. The cancel listener sets isCanceled
					// only when the cancel did not come from onDestroy.
					progressDialog = new ProgressDialog(HeadlineActivity.this);
					progressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// a cancel caused by onDestroy() is not a user cancel
							if (!isDestroy) {
								isCanceled = true;
							}
							isDestroy = false;
						}
					});
					progressDialog.setCancelable(true);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getString(R.string.connect_internet));
						
					progressDialog.show();
				}catch(Throwable e){
					Debugger.print(e);
				}
				
                break;
                
            case LINE:
            	try{
            		// The dialog is cancelled and cleared so onResume does not show it again.
            		if (progressDialog != null) {
        				progressDialog.cancel();
        				progressDialog = null;
        			}
            	}catch(Exception e){
            		Debugger.print(e);
				}	
            	
				// A null type is an ordinary headline, which displayWebView opens in the web view.
				displayWebView(msg.obj != null ? msg.obj.toString() : null, mHeadlineURL);
				
				break;
				
			// Code 2 is the connection failure posted by connectNetByThread.
			case 2:
				try{
					if (progressDialog != null) {
						progressDialog.cancel();
						progressDialog = null;
					}
				}catch(Exception e){
					Debugger.print(e);
				}	
				
				Toast.makeText(HeadlineActivity.this, 
						getString(R.string.connect_server_error), 
						Toast.LENGTH_SHORT).show();
            	
				break;
			
			case MSG_CHANGE_PROGRESS_BAR:
				// The refresh has finished, so the bar is hidden, the whole channel list is
				// reloaded with the observer attached, and the counts are redrawn.
				mProgressBar.setVisibility(View.GONE);
				mCursor = mHeadlineManager.listHeadlineCursor(mChannelId);
				mCursor.registerDataSetObserver(mHeadlineDataSetObserver);
				mAdapter.changeCursor(mCursor);
				
				//Update headline list info
				showHeadlinesInfo();

				break;
			}
			
			super.handleMessage(msg);
		}
	}; 
	
	/**
	 * Show headline list info
	 */
	private void showHeadlinesInfo(){
		// Each view, the adapter and its cursor are checked; if any is missing, only an error is
		// logged. The total comes from the cursor's row count.
		TextView channel_unread = ((TextView)findViewById(R.id.headline_list_head_unread));
		TextView channel_total = ((TextView)findViewById(R.id.headline_list_head_total));
		if(channel_unread != null && channel_total != null && mAdapter != null && mAdapter.getCursor() != null){
			channel_unread.setText(getString(R.string.unread_headlines) + mAdapter.getUnreadNum());
			channel_total.setText(getString(R.string.total_headlines) + mAdapter.getCursor().getCount());
		}
		else{
			Debugger.printError("showHeadlinesInfo failed");
		}
	}
	
	/**
	 * The Class HeadlineCursorChangeRequest.
	 */
	private class HeadlineCursorChangeRequest implements Runnable{
		
		/** The m cursor. */
		Cursor mCursor = null;
		
		/**
		 * Instantiates a new headline cursor change request.
		 * 
		 * @param cursor the cursor
		 */
		public HeadlineCursorChangeRequest(Cursor cursor){
			// Holds the cursor to install; the field shadows the activity's mCursor, so run works
			// only on the cursor passed in.
			mCursor = cursor;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run(){
			// A null cursor is ignored. The first cursor creates the adapter, binding
			// headline_name to the row title and using the row check box; later cursors are
			// swapped in with changeCursor. The data observer is registered on each new cursor so
			// the counts follow its changes.
			if(mCursor != null){
				if(mAdapter == null){
					mAdapter = new HeadlineListAdapter(HeadlineActivity.this,
							R.layout.headline_list_row, mCursor,
							new String[]{"headline_name"},
							new int[]{R.id.headline_list_row_title},
							R.id.headline_list_checkBox, mChannelId);  
				}
				else{
					mAdapter.changeCursor(mCursor);
				}
				
				//Register cursor's data observer
				if(mHeadlineDataSetObserver != null){
					mCursor.registerDataSetObserver(mHeadlineDataSetObserver);
				}
				
				showHeadlinesInfo();
			}
			else{
				Debugger.printError("Null Headline Cursor Ignored.");
			}
		}
	}
	
	/**
	 * Monitor cursor data's change event, update headline list info after cursor data changed
	 */
	private class HeadlineDataSetObserver extends DataSetObserver{
		
		/**
		 * Registered on every cursor installed by the activity; any change redraws the unread and
		 * total counts.
		 */
		@Override
		public void onChanged(){
			showHeadlinesInfo();
		}
	}
}

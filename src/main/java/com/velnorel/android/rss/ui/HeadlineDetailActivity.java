/*
 * Shows one stored feed headline at a time in a WebView and lets the user step through the list of
 * headline ids passed in the launching intent, lock, delete, mark unread or share it. Each step
 * reads the headline row by id through HeadlineManager into a HeadlineDetailDesInfo, fills an HTML
 * template in setView and marks the row read. Deleting goes through a confirmation dialog that
 * posts a message to the main-thread handler, which then shows a neighbouring headline or returns
 * the deleted ids and position to the caller. Tapped links are checked on a background thread and
 * opened by content type, with progress and error feedback sent through the same handler. Static
 * fields hold dialog text, the progress dialog, the WebView and the cancel and destroy flags, so
 * every instance of this activity shares them.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.BaseDAO;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.ui.interfaces.IMessageDialogShower;
import com.velnorel.android.rss.util.HtmlUtil;
import com.velnorel.android.rss.util.HttpConnectionUtil;
import com.velnorel.android.rss.util.ViewUtil;
import com.velnorel.java.beans.HeadlineDetailDesInfo;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * 新闻详细信息界面
 * 
 * 
 */
public class HeadlineDetailActivity extends Activity implements
		IMessageDialogShower
{

	/** 头条的columns的全连接 */
	public static final String HEADLINE_COLUMNS_URL = "headline_columns_url";

	/** 当前位置 */
	public static final String KEY_CURRENT_POSITION = "current_position";

	/** 会送回来的删除id的list */
	public static final String KEY_DEL_IDLIST = "del_idlist";
	
	/** 开始连接网络 */
	public static final int MSG_START_CONNECTNETWORK = 0;

	/** 结束连接网络 */
	public static final int MSG_END_CONNECTNETWORK = 1;
	
	/** 网络连接错误 */
	public static final int MSG_ERR_CONNECTNETWORK = 2;
	
	/** 网络连接超时 */
	private static final int MSG_ERR_CONNECT_TIMEOUT = 3;
	
	/** 刷新显示信息 */
	private static final int MSG_REMOVE_HEADLINEDETAIL = 5;
	
	/** 删除确认对话框 */
	private static final int DEL_DIALOG_MESSAGE = 0;
	
	/** 提示对话框 */
	private static final int DIALOG_MESSAGE = 1;

	/** 进度对话框 */
	private static final int DIALOG_PROGRESS = 2;
	
	/** 标记为未读 */
	private static final int MENU_MARK_UNREAD = Menu.FIRST;
	
	/** 分享 */
	private static final int MEMU_SHARE = Menu.FIRST + 1;

	/**
	 * Title, text and icon for the DIALOG_MESSAGE alert; showMessageDialog sets them before
	 * showing it, and onCreateDialog and onPrepareDialog read them.
	 */
	private static String mMessageTitle = "";

	private static String mMessageContent = "";

	private static int mMessageIcon = 0;

	/**
	 * Created the first time DIALOG_PROGRESS is shown and dismissed by the handler on end or
	 * timeout messages; it stays null until then.
	 */
	private static ProgressDialog mProgressDialog = null;

	/**
	 * Name of the headline last loaded from a cursor, placed in the delete confirmation text.
	 */
	private static String mMessage = "";


	
	/** HeadLineDetailActivity不见后界面view */
	private static WebView mWebView = null;
	
	/** 对话框是否是中断 */
	private static boolean isCanceled = false;
	
	/** 是否销毁 */
	private static boolean mIsDestroyed = true;

	/**
	 * Fields of the headline on screen; navigation and deletion swap in a fresh instance, so a
	 * missing row does not keep the previous headline's values.
	 */
	private HeadlineDetailDesInfo mDesInfo = null;

	private Button mLockButton = null;

	private Button mPreviousButton = null;

	private Button mRemoveButton = null;

	private Button mNextButton = null;

	private HeadlineManager mHeadlineManager = null;

	private Cursor mCursor = null;

	/**
	 * Id last read in onResume or the share menu; onPause uses it to query again when no cursor is
	 * held.
	 */
	private int mHeadlineId = 0;

	/**
	 * Taken from the "channel_url" extra and empty when that extra is absent; setView uses its
	 * authority as the base URL of the rendered page.
	 */
	private String mChannelUrl = "";

	/**
	 * Index into mHeadlineIDList of the headline on screen; onPause treats -1 as nothing to save.
	 */
	private int mCurrent_position = 0;
	
	/**
	 * Parsed again from mChannelUrl on every setView call.
	 */
	private URI mBase = null;

	/**
	 * Ordered headline ids from the intent or saved state; the delete confirmation removes entries
	 * from it in place.
	 */
	private ArrayList<Integer> mHeadlineIDList = null;

	/**
	 * Lock state of the current headline, read from the "lockstate" column, where any nonzero
	 * value means locked.
	 */
	private boolean mBool_lockMark = false;

	/** 删除新闻时候删除新闻的Id的list */
	private ArrayList<Integer> mDelHeadlineIDList = new ArrayList<Integer>();

	/**
	 * OnCreate事件
	 * 
	 * @param savedInstanceState
	 *            SavedInstance
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The destroyed flag is static, so it is cleared here to let showDialogSafe show dialogs
		// for this instance; onDestroy sets it again.
		mIsDestroyed = false;
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		View mainView = LayoutInflater.from(this).inflate(R.layout.detail, null);
		
		// The static WebView is reused across instances, and a view can have only one parent, so
		// it is detached from its old container before being added to the new layout; a new
		// WebView is built only when none exists yet.
		if (mWebView != null) 
		{
			ViewParent parent = mWebView.getParent();
            if (parent != null && parent instanceof ViewGroup)
            {
            	((ViewGroup) parent).removeView(mWebView);
            }
		}
		else
		{
			mWebView = new WebView(this);
		}
		ViewGroup container = (ViewGroup) mainView.findViewById(R.id.detail_container);
		container.addView(mWebView, ViewUtil.createGroupFillFill()); 
		try 
		{
			setContentView(mainView);
		} 
		catch (Exception e)
		{
			finish();
		}

		// 设置新闻图标
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.browser);
		mHeadlineManager = new HeadlineManager(this);
		// Reads the "headlinelistid", "current_position" and "channel_url" extras; without extras
		// the id list stays null and onResume shows nothing.
		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) 
		{
			mHeadlineIDList = bundle
					.getIntegerArrayList("headlinelistid");
			mCurrent_position = bundle
					.getInt("current_position");
			mChannelUrl = bundle.getString("channel_url");
			if (mChannelUrl == null) 
			{
				mChannelUrl = "";
			}

		}
		mDesInfo = new HeadlineDetailDesInfo();
		mPreviousButton = (Button) findViewById(R.id.detail_previous);
		mRemoveButton = (Button) findViewById(R.id.detail_remove);
		mNextButton = (Button) findViewById(R.id.detail_next);
		mLockButton = (Button) findViewById(R.id.detail_lock);

		// Every button handler works on mHeadlineIDList and mCurrent_position, which are set
		// above.
		mWebView.setOnTouchListener(webViewListener);
		// 按钮事件
		mPreviousButton.setOnClickListener(previousButtonListener);
		mRemoveButton.setOnClickListener(removeButtonListener);
		mLockButton.setOnClickListener(lockButtonListener);
		mNextButton.setOnClickListener(nextButtonListener);

	}

	@Override
	protected void onDestroy() 
	{
		mIsDestroyed = true;
		super.onDestroy();
	}
	
	View.OnTouchListener webViewListener = new View.OnTouchListener() 
	{
		// Gives the WebView focus on touch and returns false so the WebView still handles the
		// touch itself, for scrolling and link taps.
		public boolean onTouch(View arg0, MotionEvent arg1) 
		{
			if (mWebView != null && !mWebView.hasFocus())
            {
            	mWebView.requestFocus();
            }
			return false;
		}
	};
	
	/**
	 * 头条的菜单
	 * 
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Two items, both handled in onMenuItemSelected by their ids.
		menu.add(Menu.NONE, MENU_MARK_UNREAD,Menu.NONE, R.string.detail_menu_unread).setIcon(R.drawable.menu_mark_as_read);
		menu.add(Menu.NONE, MEMU_SHARE,Menu.NONE, R.string.detail_menu_share).setIcon(R.drawable.menu_share);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * 菜单点击事件
	 * 
	 * @param featureId
	 * @param item
	 * @return
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		int headlineId;
		switch (item.getItemId()) 
		{
		// Clears the read mark in the database only; onResume marks the same headline read again
		// the next time this activity resumes.
		case MENU_MARK_UNREAD:
			headlineId = mHeadlineIDList.get(mCurrent_position);
			mHeadlineManager.setReadMark(headlineId, false);
			break;
		// The share action looks up the full Headline and is skipped when no row exists for the
		// id.
		case MEMU_SHARE:
			// 当前选中条目的ID
			mHeadlineId = mHeadlineIDList.get(mCurrent_position) ;
			Headline shareHeadline = mHeadlineManager.getHeadline(mHeadlineId);
			if (shareHeadline != null) {
				HeadlineActivity.shareHeadlineByEmail(this,this, shareHeadline);
			}
			break;

		default:
			break;
		}

		// The super call runs for every item, including the two handled above.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * 设置锁定按钮的文字
	 */
	private void setLockMark() 
	{
		// When the headline is locked, the button shows the detail_unlock text; otherwise it shows
		// detail_lock.
		if (mBool_lockMark) 
		{
			mLockButton.setText(R.string.detail_unlock);
		} else 
		{
			mLockButton.setText(R.string.detail_lock);
		}
	}

	/**
	 * 上一条
	 * 
	 * @param intHeadlineId
	 */
	private void previousDetail(int intHeadlineId) 
	{
		// The caller passes the id at mCurrent_position - 1; the position is decremented only
		// after the row is read, and before setView, so the button enabling in setView sees the
		// new index.
		mCursor = mHeadlineManager.getHeadlineDetailDesInfo(intHeadlineId);
		mDesInfo = new HeadlineDetailDesInfo();
		if (mCursor != null) 
		{
			// Only the first row is read; each column value is copied into the fresh
			// HeadlineDetailDesInfo.
			mCursor.moveToFirst();
			mDesInfo.setHeadlineName(mCursor.getString(mCursor
					.getColumnIndex("headline_name")));
			mMessage = mDesInfo.getHeadlineName();
			mDesInfo.setHeadlineDescription(mCursor.getString(mCursor
					.getColumnIndex("headline_description")));
			mDesInfo.setHeadlineUrl(mCursor.getString(mCursor
					.getColumnIndex("headline_url")));
			mDesInfo.setUpDate(getDate(mCursor));
			mDesInfo.setHeadlineAuthor(mCursor.getString(mCursor
					.getColumnIndex("author")));
			mBool_lockMark = mCursor.getInt(mCursor
					.getColumnIndex("lockstate")) == 0 ? false
					: true;
		}
		// 显示条目的序号减一
		mCurrent_position = mCurrent_position - 1;
		setView(mDesInfo);
		setLockMark();
		// The read mark is set after display, for the headline just shown.
		mHeadlineManager.setReadMark(intHeadlineId, true);
	}

	/**
	 * 下一条
	 * 
	 * @param intHeadlineId
	 */
	private void nextDetail(int intHeadlineId) 
	{
		// Mirror of previousDetail for the id at mCurrent_position + 1, incrementing the position
		// before setView.
		mCursor = mHeadlineManager.getHeadlineDetailDesInfo(intHeadlineId);
		mDesInfo = new HeadlineDetailDesInfo();
		if (mCursor != null) 
		{
			mCursor.moveToFirst();
			mDesInfo.setHeadlineName(mCursor.getString(mCursor
					.getColumnIndex("headline_name")));
			mMessage = mDesInfo.getHeadlineName();
			mDesInfo.setHeadlineDescription(mCursor.getString(mCursor
					.getColumnIndex("headline_description")));
			mDesInfo.setHeadlineUrl(mCursor.getString(mCursor
					.getColumnIndex("headline_url")));
			mDesInfo.setUpDate(getDate(mCursor));
			mDesInfo.setHeadlineAuthor(mCursor.getString(mCursor
					.getColumnIndex("author")));
			mBool_lockMark = mCursor.getInt(mCursor
					.getColumnIndex("lockstate")) == 0 ? false
					: true;

		}
		// 显示条目的序号加一
		mCurrent_position = mCurrent_position + 1;
		setView(mDesInfo);
		setLockMark();
		mHeadlineManager.setReadMark(intHeadlineId, true);
	}

	/**
	 * 改变Date格式
	 * 
	 * @param cursor
	 * @return 时间String
	 */
	private String getDate(Cursor cursor) 
	{

		// The "updatetime" column is treated as milliseconds since the epoch and formatted as
		// year-month-day in the device time zone; for example 0 formats as 1970-01-01 in a UTC
		// zone.
		long timeLong = cursor.getLong(cursor
				.getColumnIndex("updatetime"));
		SimpleDateFormat databaseDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Get timestamp as Java Date object.
		Date upDateDetail = new Date(timeLong);
		return databaseDateFormat.format(upDateDetail);
	}

	/**
	 * 按钮可不可以用
	 * 
	 * @param previousButton
	 * @param nextButton
	 */
	private void setButtonEnable(Button previousButton, Button nextButton) 
	{
		// Previous is disabled at index 0 and next at the last index; with three ids and position
		// 2, previous is enabled and next is disabled.
		if (previousButton != null && mCurrent_position == 0) 
		{
			previousButton.setEnabled(false);
		} 
		else 
		{
			previousButton.setEnabled(true);
		}
		if (nextButton != null && mCurrent_position == mHeadlineIDList.size() - 1) 
		{
			nextButton.setEnabled(false);
		}
		else 
		{
			nextButton.setEnabled(true);
		}
	}

	


	/**
	 * 显示单条新闻信息
	 * 
	 * @param DesInfo
	 */
	protected void setView(HeadlineDetailDesInfo DesInfo) 
	{ 
		// The title bar gets the trimmed name with HTML styling removed through HtmlUtil, or the
		// default_des_title string when the name is null.
		if (DesInfo != null) {
			// 显示新闻的标题
			String title = DesInfo.getHeadlineName();
			if (title != null) 
			{
				title = HtmlUtil.removeHtmlStyle(title.trim());
				setTitle(title);
			}
			else
			{
				setTitle(getString(R.string.default_des_title));
			}

		}

		// 设置锁定按钮
		setLockMark();
		// 设置按钮的Enable行为
		setButtonEnable(mPreviousButton, mNextButton);
		
		// A new client is installed on every call and intercepts every link tap; returning true
		// stops the WebView from loading the link itself. The check runs on a new thread because
		// openWithWebView makes blocking HTTP calls, and the start message shows the progress
		// dialog on the main thread.
		mWebView.setWebViewClient(new WebViewClient() 
		{
			@Override
			/* 重写此方法，点击HTML页面的item不会使用系统的浏览器打开超链接。 */
			public boolean shouldOverrideUrlLoading(WebView view, final String url) 
			{
				if (url != null) 
				{
					new Thread() 
					{
						public void run() 
						{
							// The static cancel flag is cleared before each check so that an
							// earlier cancel does not suppress this one's error message.
							isCanceled = false;
							mHandler.sendMessage(mHandler.obtainMessage(MSG_START_CONNECTNETWORK));
							openWithWebView(url);
						}
					}.start();
				}
				return true;
			}
		});

		mBase = URI.create(mChannelUrl);
		// The placeholders in brackets are replaced below; the link image from the app assets
		// wraps [URL], so tapping it goes through shouldOverrideUrlLoading.
		String mText = "<html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8' /></head><body><div class='STYLE4'>  <p><font size='4'><strong>[TITLE]</strong></font></p> <p>[AUTHOR]</br>publish [DATE]</p></div><p><div class='style5'>[DESCRIPTION]</p></div><div class='style5'><br><a href='[URL]' class='STYLE4'><img src = 'file:///android_asset/html/images/link.png'/></a></div></body></html>";
		if (DesInfo != null) 
		{
			// Each null field falls back to a string resource, except the date, which falls back
			// to empty.
			String mtitle = getString(R.string.default_headline_title);
			String mauthor = getString(R.string.default_headline_author);
			String murl = getString(R.string.default_headline_url);
			String mdate = "";
			String mdescription = getString(R.string.default_headline_des);

			if (DesInfo.getHeadlineName() != null) 
			{
				mtitle = DesInfo.getHeadlineName();
			}

			if (DesInfo.getHeadlineAuthor() != null) 
			{
				mauthor = DesInfo.getHeadlineAuthor();
			}

			if (DesInfo.getHeadlineDescription() != null) 
			{
				mdescription = DesInfo.getHeadlineDescription();
			}

			if (DesInfo.getHeadlineUrl() != null) 
			{
				murl = DesInfo.getHeadlineUrl();
			}
			if (DesInfo.getUpDate() != null) 
			{
				mdate = DesInfo.getUpDate();
			}
			// String.replace works on literal text, not patterns, and the values go in unescaped,
			// so HTML in a description is rendered as markup.
			mText = mText.replace("[TITLE]", mtitle)
					.replace("[AUTHOR]", mauthor).replace("[DATE]", mdate)
					.replace("[DESCRIPTION]", mdescription)
					.replace("[URL]", murl);
			// The MIME type, encoding and history URL come from string resources.
			mWebView.loadDataWithBaseURL("http://" + mBase.getAuthority(),
					mText, getString(R.string.mimeType), getString(R.string.encoding),
					getString(R.string.failUrl));

		} 
		else 
		{
			Debugger.print("desinfo is null");
		}

	}

	/**
	 * 取得键位的监听
	 * 
	 * @param event
	 *            KeyEvent
	 * @return boolean
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		//当按下回退键关闭该窗口
		boolean dispatchKey=false;
		int keyCode = event.getKeyCode();
		// On back-key down, the deleted ids and current position go to the caller as RESULT_OK,
		// and the event is consumed so default back handling does not also finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			Intent mIntentHeadline = new Intent(this, HeadlineActivity.class);
			mIntentHeadline.putIntegerArrayListExtra(KEY_DEL_IDLIST,
					mDelHeadlineIDList);
			mIntentHeadline.putExtra(KEY_CURRENT_POSITION, mCurrent_position);
			setResult(Activity.RESULT_OK, mIntentHeadline);
			finish();
		    dispatchKey = true;
		}
		else  
		{
			dispatchKey =super.dispatchKeyEvent(event);
		}
		
		return dispatchKey;
	}

	// ///////////////////////////////////画面转换///////////////////////////////////
	/**
	 * 恢复画面
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) 
	{

		super.onRestoreInstanceState(bundle);
		// Uses the same keys as the launching intent's extras, matching onSaveInstanceState.
		mHeadlineIDList = bundle.getIntegerArrayList("headlinelistid");

		mCurrent_position = bundle.getInt("current_position");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		
		super.onSaveInstanceState(outState);		
		// Only the id list and position are saved; the channel URL is read from the intent again
		// in onCreate.
		outState.putIntegerArrayList("headlinelistid", mHeadlineIDList);

		outState.putInt("current_position", mCurrent_position);

	}

	/**
	 * 继续事件
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Reloads the current headline from the database on every resume, so changes made
		// elsewhere show up; the read mark is set before the query.
		if (mCurrent_position >= 0) 
		{
			// 如果ID的列表不是空的话
			if (mHeadlineIDList != null) 
			{
				if (mHeadlineIDList.size() > 0) 
				{
					mHeadlineId = mHeadlineIDList.get(mCurrent_position);
					mHeadlineManager.setReadMark(mHeadlineId, true);
					mCursor = mHeadlineManager
							.getHeadlineDetailDesInfo(mHeadlineId);
					// 如果新闻有内容的话
					if (mCursor != null) 
					{

						// With an empty cursor, mDesInfo keeps its earlier values and setView
						// still renders them.
						if (mCursor.getCount() > 0) 
						{
							mCursor.moveToFirst();
							// 标题名
							mDesInfo.setHeadlineName(mCursor
									.getString(mCursor
											.getColumnIndex("headline_name")));
							mMessage = mDesInfo.getHeadlineName();

							// 描述
							mDesInfo.setHeadlineDescription(mCursor.getString(mCursor
									.getColumnIndex("headline_description")));
							// url
							mDesInfo.setHeadlineUrl(mCursor.getString(mCursor
									.getColumnIndex("headline_url")));
							// 升级日期
							mDesInfo.setUpDate(getDate(mCursor));
							// 作者
							mDesInfo.setHeadlineAuthor(mCursor.getString(mCursor.getColumnIndex("author")));
							// 锁定按钮的状态
							mBool_lockMark = mCursor.getInt(mCursor.getColumnIndex("lockstate")) == 0 ? false : true;
						}

					}
					// setView also resets the buttons for the restored position.
					setView(mDesInfo);
				}
			}
		}
	}

	/**
	 * 暂停的事件
	 * 
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		// Stores the position in this activity's private preferences under "POSITION"; commit
		// writes it synchronously.
		if (mCurrent_position != -1) 
		{
			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putInt("POSITION",mCurrent_position);
			editor.commit();
			
			// 如果新闻的位置不是在第一条
			if (mCurrent_position != 0) 
			{
				// 如果ID的列表不是空的话
				if (mHeadlineIDList != null) 
				{
					mDesInfo = new HeadlineDetailDesInfo();
					// With no cursor held, the headline is queried again by mHeadlineId; otherwise
					// the held cursor is read into a fresh info object.
					if (mCursor == null) 
					{
						mCursor = mHeadlineManager.getHeadlineDetailDesInfo(mHeadlineId);
					} 
					else 
					{
						if (BaseDAO.getCusorCountSafe(mCursor) > 0 )
						{
							mCursor.moveToFirst();
							// 标题名
							mDesInfo.setHeadlineName(mCursor.getString(mCursor.getColumnIndex("headline_name")));
							mMessage = mDesInfo.getHeadlineName();
							// 描述
							mDesInfo.setHeadlineDescription(mCursor.getString(mCursor.getColumnIndex("headline_description")));
							// url
							mDesInfo.setHeadlineUrl(mCursor.getString(mCursor.getColumnIndex("headline_url")));
							// 升级日期
							mDesInfo.setUpDate(getDate(mCursor));
							// 作者
							mDesInfo.setHeadlineAuthor(mCursor.getString(mCursor.getColumnIndex("author")));
							
							mBool_lockMark = mCursor.getInt(mCursor.getColumnIndex("lockstate")) == 0
											 ? false
											 : true;
						
						} else 
						{
							// When BaseDAO.getCusorCountSafe reports no rows for the held cursor,
							// the activity finishes.
							this.finish();
						}
					}
				}
			}
		}
	}

	/**
	 * 创造对话框
	 * 
	 * @param id
	 *            dialogID
	 * @return Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity caches each dialog by id until removeDialog; alert text is refreshed in
		// onPrepareDialog, but the delete dialog builds its message here, which is why the remove
		// button removes it before showing it.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MESSAGE:
			dialog = new AlertDialog.Builder(HeadlineDetailActivity.this)
					.setIcon(mMessageIcon).setTitle(mMessageTitle).setMessage(
							mMessageContent).create();
			break;

		case DIALOG_PROGRESS:
			// Cancelable with the back key; cancelling only sets isCanceled and does not stop the
			// background request.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.progress_info));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(listener);
			dialog = mProgressDialog;
		    break;

		case DEL_DIALOG_MESSAGE:
			dialog = new AlertDialog.Builder(HeadlineDetailActivity.this)
					.setIcon(R.drawable.alert_dialog_icon_attention)
                	.setTitle(R.string.delete)
                	.setMessage(getString(R.string.detail_remove) + mMessage.trim() + " ?")
                	.setPositiveButton(R.string.ok,
                		new DialogInterface.OnClickListener() 
                		{
                			public void onClick(DialogInterface dialog, int whichButton) 
                			{
                				// Confirming deletes the row, then removes the list entry by
                				// index, because remove takes an int position here and not an
                				// Integer value; the id is recorded for the caller and the handler
                				// chooses what to show next.
                				if (mCurrent_position >= 0) 
                				{
                					int headlineIntId = 0;
                					if (mHeadlineIDList != null) 
                					{
                						if (mHeadlineIDList.size() > 0) 
                						{
                							headlineIntId = mHeadlineIDList.get(mCurrent_position);
                							mHeadlineManager.removeHeadline(headlineIntId);
                							mHeadlineIDList.remove(mCurrent_position);
                							// 加入到删除的ID中
                							mDelHeadlineIDList.add(headlineIntId);
                							mHandler.sendMessage(mHandler.obtainMessage(MSG_REMOVE_HEADLINEDETAIL));
                						}
                					}
                				}
                			}
                       }).setNegativeButton(R.string.cancel, null).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	
	private DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
	{
		
		// openWithWebView checks this static flag before posting a connection error, so a
		// cancelled check shows no error toast.
		public void onCancel(DialogInterface arg0) 
		{
			isCanceled = true;
		}
	};

	/**
	 * 准备对话框
	 * 
	 * @param id
	 *            dialogID
	 * @param dialog
	 *            Dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{

		switch (id) 
		{
			//提示对话框
			case DIALOG_MESSAGE:
				// Cached alerts are updated with the latest static title, message and icon each
				// time they are shown.
				if (dialog instanceof AlertDialog) 
				{
					AlertDialog messageDialog = (AlertDialog) dialog;
					messageDialog.setIcon(mMessageIcon);
					messageDialog.setTitle(mMessageTitle);
					messageDialog.setMessage(mMessageContent);
				}
				break;

			default:
				break;
		}
		super.onPrepareDialog(id, dialog);
	}

	
	/**
	 * 除去正在监听的对话框
	 * 
	 */
	public void removeMessageDialog() 
	{
		try
		{
			// Any exception is ignored, so calling this when no such dialog exists has no effect.
			this.removeDialog(DIALOG_MESSAGE);
		} 
		catch (Exception e) 
		{

		}
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param imageId
	 *            图标(ex:android.R.drawable.ic_dialog_info)
	 * @param title
	 *            标题
	 * @param message
	 *            消息
	 * @param positiveButtonValue
	 *            确定按钮的文字
	 * @param positiveListener
	 *            确定按钮的监听
	 * @param negativeButtonValue
	 *            取消按钮的文字
	 * @param negativeListener
	 *            取消按钮的监听
	 * @return 总是false
	 */
	public boolean showMessageDialog(int imageId, String title, String message,
			String positiveButtonValue,
			DialogInterface.OnClickListener positiveListener,
			String negativeButtonValue,
			DialogInterface.OnClickListener negativeListener) 
	{
		try
		{
			// The values are stored in static fields before showing, because onCreateDialog and
			// onPrepareDialog read them from there.
			mMessageTitle = title;
			mMessageContent = message;
			mMessageIcon = imageId;
			showDialogSafe(DIALOG_MESSAGE);
		} 
		catch (Exception e) 
		{

		}
		return false;
	}

	/**
	 * 显示对话框
	 * 
	 * @param dialogId
	 *            对话框id
	 */
	private void showDialogSafe(int dialogId) 
	{

		// Dialogs are skipped once the static destroyed flag is set; failures are only printed
		// through Debugger.
		if (!mIsDestroyed) 
		{
			try 
			{
				showDialog(dialogId);
			} catch (Exception e)
			{
				Debugger.print(e);
			}
		}
	}

	/**
	 * Built on the main thread with the activity, so messages sent from the background link thread
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			int intHeadlineId;
			switch (msg.what) 
			{
				// 正在进行与服务端的连接
				case MSG_START_CONNECTNETWORK:
					try 
					{
						showDialogSafe(DIALOG_PROGRESS);
					} catch (Exception e) 
					{

					}
					break;

				// 结束与服务端的连接
				case MSG_END_CONNECTNETWORK:
					if (mProgressDialog != null) {
						try 
						{
							mProgressDialog.dismiss();
						} 
						catch (Exception e) 
						{
						}
					}
					break;

				// 网络连接错误
				case MSG_ERR_CONNECT_TIMEOUT:
					// If dismiss throws, the break skips the toast; without a progress dialog the
					// toast is shown directly.
					if (mProgressDialog != null) {
						try 
						{
							mProgressDialog.dismiss();
						} 
						catch (Exception e) 
						{
							break;
						}
						Toast.makeText(HeadlineDetailActivity.this, R.string.connect_server_error,Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(HeadlineDetailActivity.this, R.string.connect_server_error,Toast.LENGTH_SHORT).show();
					}
					break;
					
					
				case MSG_REMOVE_HEADLINEDETAIL:
                    // After removal, the position already points at the entry that followed the
                    // deleted one, and only a deleted last entry needs clamping. From ids 7, 8, 9
                    // at position 2, deleting 9 leaves size 2 ≤ 2, so id 8 is shown at position 1;
                    // deleting 8 at position 1 shows 9 at position 1.
                    intHeadlineId = -1;
					if (mHeadlineIDList.size() > 0  && mCurrent_position >= 0) 
					{
						//判断是否是最后位置
						if (mHeadlineIDList.size() <= mCurrent_position) 
						{
							intHeadlineId = mHeadlineIDList.get(mHeadlineIDList.size() -1 );
						    mCurrent_position = mHeadlineIDList.size() -1 ; 
						} 
						else
						{
							intHeadlineId = mHeadlineIDList.get(mCurrent_position);
						}
					}
					if (mHeadlineIDList.size() > 0) 
					{
						// The previous cursor is closed before it is replaced.
						BaseDAO.safeCloseCursor(mCursor);
						mCursor = mHeadlineManager.getHeadlineDetailDesInfo(intHeadlineId);
						mDesInfo = new HeadlineDetailDesInfo();
						if (BaseDAO.getCusorCountSafe(mCursor) > 0 ) 
						{
							mCursor.moveToFirst();
							// 标题名
							mDesInfo.setHeadlineName(mCursor.getString(mCursor.getColumnIndex("headline_name")));
							mMessage = mDesInfo.getHeadlineName();
							// 描述
							mDesInfo.setHeadlineDescription(mCursor.getString(mCursor.getColumnIndex("headline_description")));
							// url
							mDesInfo.setHeadlineUrl(mCursor.getString(mCursor.getColumnIndex("headline_url")));
							// 升级日期
							mDesInfo.setUpDate(getDate(mCursor));
							// 作者
							mDesInfo.setHeadlineAuthor(mCursor.getString(mCursor.getColumnIndex("author")));
							
							mBool_lockMark = mCursor.getInt(mCursor.getColumnIndex("lockstate")) == 0 ? false : true;
							
							setView(mDesInfo);
							setLockMark();
							mHeadlineManager.setReadMark(intHeadlineId, true);
						}
						else
						{
							// With no row for the chosen id, the activity finishes, and the early
							// return skips the super call.
							finish();
							return;
						}
					} 
					else if (mHeadlineIDList.size() == 0) 
					{
						// When the list is empty, the result matches the back key: deleted ids and
						// position with RESULT_OK.
						Intent mIntentHeadline = new Intent(HeadlineDetailActivity.this, HeadlineActivity.class);
						mIntentHeadline.putIntegerArrayListExtra(KEY_DEL_IDLIST, mDelHeadlineIDList);
						mIntentHeadline.putExtra(KEY_CURRENT_POSITION, mCurrent_position);
						setResult(Activity.RESULT_OK, mIntentHeadline);
						finish();
					}
		            
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 上一条按钮事件
	 */
	View.OnClickListener previousButtonListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if (mHeadlineIDList != null)
			{
				//判断是否是第一个位置
				if (mCurrent_position > 0) 
				{
					int headlineIntId = mHeadlineIDList.get(mCurrent_position-1);
					previousDetail(headlineIntId);
				}
				
			}
	    }
    };
    
	/**
	 * 删除按钮
	 */
	 View.OnClickListener removeButtonListener = new  View.OnClickListener() 
	 {
		 public void onClick(View arg0) 
		 {
			try 
			{
				// The cached delete dialog is removed so that onCreateDialog rebuilds it with the
				// current headline's name.
				HeadlineDetailActivity.this.removeDialog(DEL_DIALOG_MESSAGE);
				HeadlineDetailActivity.this.showDialogSafe(DEL_DIALOG_MESSAGE);
			} 
			catch (Exception e) 
			{
				Debugger.print(e);
			}
		 }
	 };
	 
	 /**
	 * 内容锁定
	 */
	 View.OnClickListener lockButtonListener = new View.OnClickListener() 
	 {
		 public void onClick(View arg0)
		 {

			 try 
			 {
				// Toggles the lock in the database and in the local flag, then relabels the
				// button; any exception, such as with no id list, leaves the label unchanged.
				int headlineIntId = mHeadlineIDList.get(mCurrent_position);
				if (mBool_lockMark) 
				{
					mHeadlineManager.setLockMark(headlineIntId, false);
					mBool_lockMark = false;
				} 
				else 
				{
					mHeadlineManager.setLockMark(headlineIntId, true);
					mBool_lockMark = true;
				}

				setLockMark();
			 } catch (Exception e) 
			 {
			 }
		 }
	 };

	 /**
	 * 下一个按钮事件
	 */
	 View.OnClickListener nextButtonListener = new  View.OnClickListener() 
	 {
		 public void onClick(View v) 
		 {
			 if (mHeadlineIDList != null) 
			 {
				 //判断当前位置是否是最后位置
				 if ((mHeadlineIDList.size()-1) > mCurrent_position) 
				 {
					 int headlineIntId = mHeadlineIDList.get(mCurrent_position+1);
					 nextDetail(headlineIntId);
				 }
					
			 }
	     }
	 };
	    
	 /**
	 * 根据链接的内容类型打开相应的界面
	 * 
	 * @param urlStr
	 *            链接
	 */
	 private void openWithWebView(String urlStr)
	 {
		// Runs on the background thread started by the link handler; when
		// HttpConnectionUtil.isHttpConnect returns false, an error is posted unless the progress
		// dialog was cancelled.
		if (!HttpConnectionUtil.isHttpConnect(urlStr)) 
		{
			if (!isCanceled) 
			{
				isCanceled = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERR_CONNECT_TIMEOUT));
			}
		}
		else
		{
			// Sends a GET only to read the Content-Type header; any failure, including a missing
			// header, posts the error message and leaves the type empty, so no activity starts.
			DefaultHttpClient client = new DefaultHttpClient();
		    String mType = "";
		    HttpUriRequest request;
		    request = new HttpGet(urlStr);
		    try 
		    {
		    	HttpResponse response = client.execute(request);
		    	HttpEntity entity = response.getEntity();
			    // get the context type
			    mType = entity.getContentType().getValue().trim();
		    } 
		    catch (Exception e) 
		    {
		    	mHandler.sendMessage(mHandler.obtainMessage(MSG_ERR_CONNECT_TIMEOUT));
		    }
			  
		    // The progress dialog is dismissed only when a type was read. The type is matched by
		    // substring: "video" opens ShowMediaPlayer, "audio" sends ACTION_VIEW with the URL and
		    // MIME type, and any other value, such as "text/html; charset=utf-8", opens
		    // MyWebViewActivity.
		    if ((mType != null && mType.length() > 0))
		    {
		    	mHandler.sendMessage(mHandler.obtainMessage(MSG_END_CONNECTNETWORK));
				if (mType.contains("video"))
				{
					Intent intent = new Intent(HeadlineDetailActivity.this,ShowMediaPlayer.class);
					intent.putExtra("headline_url", urlStr);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					HeadlineDetailActivity.this.startActivity(intent);
				}
				else if (mType.contains("audio"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    Uri uri = Uri.parse(urlStr);
				    intent.setDataAndType(uri, mType);
				    // When no installed app handles the audio type, ActivityNotFoundException is
				    // caught and nothing opens.
				    try 
				    {
				    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    	HeadlineDetailActivity.this.startActivity(intent);
				    } 
				    catch (ActivityNotFoundException e) 
				    {
				    }
				}
				else
				{
					Intent intent = new Intent(HeadlineDetailActivity.this,MyWebViewActivity.class);
					// The link goes in under HEADLINE_COLUMNS_URL, the key this class publishes
					// for that extra.
					intent.putExtra(HeadlineDetailActivity.HEADLINE_COLUMNS_URL, urlStr);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					HeadlineDetailActivity.this.startActivity(intent);
				}
		    }
		}

	 }
}

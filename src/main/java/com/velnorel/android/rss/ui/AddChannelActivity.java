/*
 * Lets the user add a feed in one of three ways, chosen by radio buttons and started by the Next
 * button: typing a URL, searching online, or importing an OPML file. On creation it binds to the
 * service named by a string resource and registers mCallback, and it starts URL and OPML tasks on
 * short-lived threads. The task ids come back from the service and are kept in static fields,
 * which progress-dialog cancellation and onResult compare against. onResult turns each outcome
 * into a message for mHandler, which shows the outcome dialogs on the main thread. A feed that
 * needs a login makes onAuthURL block its caller until onActivityResult for the authentication
 * screen clears mWaiting and stores the credentials it returns.
 */
package com.velnorel.android.rss.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.velnorel.android.rss.util.Authentication;
import com.velnorel.android.rss.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddChannelActivity extends AbstractDialogShowerActivity {
	
	/**
	 * Static, so the same wrapper serves every instance; getDialogLayout replaces its customView
	 * each time it inflates a layout.
	 */
	private static final AbstractDialogShowerActivity.DialogWrapper mDialogWrapper
			= new AbstractDialogShowerActivity.DialogWrapper();
	
	@Override
	protected AbstractDialogShowerActivity.DialogWrapper onGenerateDialogWrapper()
	{
		return AddChannelActivity.mDialogWrapper;
	}
	
	/**
	 * Request codes that onActivityResult uses to tell apart the results of the file picker, the
	 * authentication screen and the search screen.
	 */
	private final static int REQUEST_OPENFILE = 1;
	private final static int REQUEST_INPUTAUTH = 2;
	private final static int REQUEST_SEARCHONLINE = 3;
	/**
	 * key parent id
	 */
	public final static String KEY_PARENT_ID = "parentid";
	public static final String KEY_WORD = "keyword";
	/**
	 * Service task ids of the running URL add and OPML import; -1 means none. Cancel handlers only
	 * act when the id is above -1, and onResult resets both to -1 after any result it matches.
	 */
	private static int mAddByURLId = -1;
	private static int mAddFromOPMLId = -1; 
	/**
	 * Values of msg.what that onResult and onActivityResult post and mHandler handles.
	 */
	private final int MSG_ADDBYURL_FINISH = 1002;

    public final static String SEARCH_TYPE = "";
    
    private static String mCategoryName = "";

	private final int MSG_ADDBYOPML_FINISH = 1004;
	private final int MSG_UNKOWN_CATEGORY = 1005;
	private final int MSG_ADDBYURL_EXIST = 1006;
	private final int MSG_INVALID_RSS = 1007;
	private static final int MSG_INVALID_OPMLFILE = 1008;
	private static final int MSG_ADDBYURL_CANCEL = 1009;
	private static final int MSG_FILE_NOT_EXISTED = 1010;
	private static final int MSG_ADDBYURL_OUTOFINDEX = 1011;
	private static final int MSG_UNKNOWN_ERROR = 1012;
	private static final int MSG_ADDBYURL_ERROR_CONNECT = 1013;
	private static final int MSG_TIME_OUT = 1014;
	/**
	 * Category id the new channel goes under. Spinner selections set it, addChannelByURL and
	 * addChannelOPML reset it to -1, and it is saved and read back across instance state.
	 */
	private static int mParentId = -1; 
	private String mFeedXmlAddr = "";
	private Thread mThread = null;
	private static EditText mTextURL = null;
    private Spinner mSpinner = null;
	public final static String URL_FRONT = "http://";
	/**
	 * Dialog ids for showDialog and onCreateDialog; they are a different set from the layout ids
	 * that getDialogLayout takes.
	 */
	private static final int DIALOG_ADD_BY_URL_PROGRESS = 40;
	private static final int DIALOG_ADD_FROM_FILE_PROGRESS = 41;
	private static final int DIALOG_ADD_FROM_FILE = 42;
    private static final int DIALOG_ADD_ONLINE = 43;
	private static final int DIALOG_ADD_BY_URL = 44;

	private String mFileName = "";
	
    private String mUsername = "";
    private String mPassword = "";
    private String mChannelURL  = "";
    /**
     * Category id taken from the authentication result; when that extra is absent getIntExtra
     * keeps the current value.
     */
    private int mChooseCategory_ID = -9999;
    /**
     * Handshake between onAuthURL, which polls while this is true, and onActivityResult, which
     * sets it to false. onAuthURL sets it back to true before returning.
     */
    private boolean mWaiting = true;
    private static EditText mTextkeyWord = null;
    /**
     * Static handle on the current instance, used as the Context when the dialog button listeners
     * show alerts or start activities.
     */
    private static AddChannelActivity mActivityContext = null;
    private Spinner mServerSpinner = null;
    private static DialogInterface.OnClickListener mAlertListener = null;
    private static DialogInterface.OnClickListener mOnSearchOnlineListener = null;
    private static DialogInterface.OnClickListener mOnAddChannelByURLlistener = null;
    private Channel mChannel = null;
    private ChannelManager mChannelManager = null;
    /**
     * Maps each category's display name to its id; the spinner listeners and onAuthURL look the
     * selected name up here. When two categories share a name, put keeps the later one's id.
     */
    private HashMap<String, Integer> mCategorySet = null;
    /**
     * Interruption is caught and logged, so a polling loop that calls this keeps going.
     */
    public void Sleep(long ms){
    	try {Thread.sleep(ms);} 
        catch (Exception e){Debugger.printError("Exception", e.toString());}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AddChannelActivity.mActivityContext = this;
       // mShowingDialogId is static. On a first launch it is 0, which matches no layout, so
       // customView becomes null. After recreation it re-inflates the layout of the last dialog,
       // so the wrapper holds views wired to this instance.
       mDialogWrapper.customView = this.getDialogLayout(mShowingDialogId);

		// File name and parent id come back here; the typed URL comes back in
		// onRestoreInstanceState.
		if (savedInstanceState != null) {
			mFileName = savedInstanceState.getString("filename");
			mParentId = savedInstanceState.getInt(KEY_PARENT_ID);
		}

		// These must exist before any dialog is built, because onCreateDialog passes the static
		// listener fields as button handlers, and a null handler would only dismiss the dialog.
		createOnSearchOnlineListener();
		createOnAddChannelByURLListener();
		mChannelManager = new ChannelManager(this);
		try{setContentView(R.layout.addchannel);}
        catch(Exception ex){finish();}
		setTitle(R.string.addchannel_title);
		// Adding by URL is the preselected option.
		RadioButton btn = (RadioButton)findViewById(R.id.addchannel_opt_url);
		btn.setChecked(true);
		((Button)findViewById(R.id.addchannel_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		((Button)findViewById(R.id.addchannel_next)).setOnClickListener(mOnAddChannelListener);

		// Binds through an implicit intent whose action is a string resource. BIND_AUTO_CREATE
		// starts the service if it is not running, and mConnection registers the callback once
		// connected.
		Intent i = new Intent(getString(R.string.service));
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Records this instance in the static mInstance field reached through this class.
		AddChannelActivity.mInstance = this;
	}
	
    private static final int DIALOG_ONLINE = 20;
    private static final int DIALOG_BYURL = 10;
    private static final int DIALOG_OPML_SELECTCATE = 30;
    private static ProgressDialog mUrlProgress = null;
    private static ProgressDialog mOPMLProgress = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids, and progress dialogs whose construction throws, fall through to the
		// superclass.
		switch (id) {
		case DIALOG_ADD_BY_URL_PROGRESS:
			try {
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						try {
							// Cancels only once the worker thread has stored a task id; a cancel
							// before that point leaves the task running.
							if (mService != null && mAddByURLId > -1) {
								try {
									mService.cancelTask(mAddByURLId);
								} catch (Exception e) {
									Debugger.print(e);
									return;
								}
							}
						} catch (Exception e) {
							Debugger.print(e);
						}
					}
				});
				progressDlg.setIndeterminate(true);
				progressDlg.setCancelable(true);
				progressDlg.setMessage(getString(R.string.progress_info));
				// Kept in a static field so that onResult, mOnCancelListener and onDestroy can
				// dismiss it.
				mUrlProgress = progressDlg;
				return progressDlg;
			} catch (Throwable ex) {
				Debugger.print(ex);
				break;
			}
		case DIALOG_ADD_FROM_FILE_PROGRESS:
			try {
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mService != null) {
							if (mAddFromOPMLId > -1) {
								try {
									mService.cancelTask(mAddFromOPMLId);
								} catch (Exception e) { Debugger.printError("Exception", e.toString()); }
							}
						}
					}
				});
				progressDlg.setIndeterminate(true);
				progressDlg.setCancelable(true);
				progressDlg.setMessage(getString(R.string.progress_info));
				mOPMLProgress = progressDlg;
				return progressDlg;
			} catch (Throwable ex) {
				Debugger.print(ex);
				break;
			}
		case DIALOG_ADD_FROM_FILE:
			// Built from mFileName, which onActivityResult sets from the picker before it shows
			// this dialog.
			Debugger.print("fileName:" + mFileName);
            return new AlertDialog.Builder(this).setIcon(0)
            .setView(getDialogLayout(DIALOG_OPML_SELECTCATE))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The progress dialog goes up first, and the remote call runs off the main
                	// thread. Holding mCallback's lock matters because onResult is synchronized on
                	// that same stub object. A result that arrives before the id is assigned
                	// therefore waits until mAddFromOPMLId holds it.
                	showDialog(DIALOG_ADD_FROM_FILE_PROGRESS);
					new Thread() {
						@Override
						public void run() {
							try {
								if (mService != null) {
									synchronized (mCallback) {
										mAddFromOPMLId = mService.startImportOPML(mParentId, mFileName);
									}
								}
							} catch (Exception e) { }
						}
					}.start();
                }
            })
            .setNegativeButton(getString(R.string.cancel), null).create();
	case DIALOG_ADD_ONLINE:
        // The OK button goes to mOnSearchOnlineListener, which reads the keyword field and the
        // server spinner of this layout.
        return new AlertDialog.Builder(this).setIcon(0).setTitle(R.string.addchannel_title)
            .setView(getDialogLayout(DIALOG_ONLINE))
            			.setNegativeButton(getString(R.string.cancel), null)
            			.setPositiveButton(getString(R.string.ok), mOnSearchOnlineListener).create();
		case DIALOG_ADD_BY_URL:
			// The OK button goes to mOnAddChannelByURLlistener, which reads mTextURL and uses the
			// mParentId set by the spinner of this layout.
			return new AlertDialog.Builder(this).setIcon(0)
					.setTitle(getString(R.string.addchannel_dlg_title))
					.setView(getDialogLayout(DIALOG_BYURL))
					.setPositiveButton(getString(R.string.ok), 
							mOnAddChannelByURLlistener).
					setNegativeButton(getString(R.string.cancel), null).create();
		}
       return super.onCreateDialog(id);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle arg0) {
		super.onRestoreInstanceState(arg0);
		// The URL is restored as typed; paths and queries are case-sensitive.
		mChannelURL = arg0.getString("channel_url");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// "filename" and KEY_PARENT_ID are read back in onCreate, and "channel_url" in
		// onRestoreInstanceState.
		outState.putString("channel_url", mChannelURL);
		outState.putString("filename", mFileName);
		outState.putInt(KEY_PARENT_ID, mParentId);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AddChannelActivity.mInstance = this;
		// A picked file is remembered and the import dialog is shown, so the user can choose a
		// category.
		if(requestCode == REQUEST_OPENFILE && resultCode == RESULT_OK && data != null) {
			mFileName = data.getStringExtra("filename");
			removeAndShowDialog(DIALOG_ADD_FROM_FILE);
		} 
		// A successful search ends this screen as well.
		if(requestCode == REQUEST_SEARCHONLINE && resultCode == RESULT_OK) {
			finish();
		}
		// Each branch here sets mWaiting to false, which releases the thread blocked in onAuthURL.
		if (requestCode == REQUEST_INPUTAUTH) {
			if (resultCode == RESULT_CANCELED && data != null) {
				// The cancel message is handled later on the main thread and cancels the task
				// under its stored id. addChannelByURL then reopens the URL dialog, inflating a
				// new spinner into mSpinner.
				mSpinner = null;
				mFeedXmlAddr = data.getStringExtra(AuthenticationActivity.KEY_XMLADDR);
				mWaiting = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYURL_CANCEL));
				addChannelByURL();
			}
			else if (resultCode == RESULT_OK && data != null) {
				// When validRSSAddress refuses the returned address, the task is cancelled and the
				// invalid-feed alert is posted.
				removeAndShowDialog(DIALOG_ADD_BY_URL_PROGRESS);
                mFeedXmlAddr = data.getStringExtra(AuthenticationActivity.KEY_XMLADDR);
                mUsername = data.getStringExtra(AuthenticationActivity.KEY_USERNAME);
                mPassword = data.getStringExtra(AuthenticationActivity.KEY_PASSWORD);
                // Username and password are assigned before mWaiting turns false, so onAuthURL
                // puts these new values in its returned map.
                mChooseCategory_ID = data.getIntExtra(AuthenticationActivity.KEY_CATEGORYID, mChooseCategory_ID);
                try{
	                Authentication.setDefaultPass(mUsername, mPassword);
	                if (Authentication.validRSSAddress(mFeedXmlAddr)) {
	                	mWaiting = false;
	                }
	                else {
	                	// The task is cancelled and the callback thread released, then the alert shows.
	                	mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYURL_CANCEL));
	                	mWaiting = false;
	                	mHandler.sendMessage(mHandler.obtainMessage(MSG_INVALID_RSS));
	                }
                }
                catch(java.lang.Exception e){}
			}
			else {
				// Every other outcome, such as the back key, releases the callback thread, cancels
				// the task and reopens the URL dialog.
				mWaiting = false;
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYURL_CANCEL));
				addChannelByURL();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (mService != null && mCallback != null) {
			}
			unbindService(mConnection);
		} catch (Exception e) {
			Debugger.print(e);
		}
		// The progress dialogs live in static fields and are dismissed here, so none stays
		// attached to a finished activity.
		if (mOPMLProgress != null) {
			mOPMLProgress.dismiss();
		}
		if (mUrlProgress != null) {
			mUrlProgress.dismiss();
		}
		
		// dismissDialog throws IllegalArgumentException for an id that was never shown, and this
		// catch absorbs it.
		try{
			dismissDialog(DIALOG_ADD_FROM_FILE);
			dismissDialog(DIALOG_ADD_ONLINE);
			dismissDialog(DIALOG_ADD_BY_URL);
		}catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Resetting to -1 makes initCategorySpinner select the first category, unless a category has
	 * id -1. The spinner's listener then sets mParentId to that category's id.
	 */
	private void addChannelByURL() {
		 mParentId = -1;
		 removeAndShowDialog(DIALOG_ADD_BY_URL);
	}
	
	private void addChannelOPML() {
		 mParentId = -1;
		 // The picker's answer arrives in onActivityResult under REQUEST_OPENFILE.
		 Intent i = new Intent(this, OpmlFileOpenActivity.class);
		 i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	     startActivityForResult(i, REQUEST_OPENFILE);
	}
	
	private void addChannelOnline() {
		removeAndShowDialog(DIALOG_ADD_ONLINE);
	}

	private IRSSReaderService mService = null;

	/**
	 * Dispatches on whichever option is checked; with none checked, Next does nothing.
	 */
	private View.OnClickListener mOnAddChannelListener = new View.OnClickListener() {
		public void onClick(View v) {
			RadioButton btnUrl = (RadioButton)findViewById(R.id.addchannel_opt_url);
			RadioButton btnRss = (RadioButton)findViewById(R.id.addchannel_opt_online);
			RadioButton btnOPML = (RadioButton)findViewById(R.id.addchannel_opt_opml);
			if (btnUrl.isChecked()) {
				addChannelByURL();
			} else if (btnRss.isChecked()) {
				addChannelOnline();
			} else if (btnOPML.isChecked()) {
				addChannelOPML();
			}
		}
	};
	
	/**
	 * Fills mSpinner, which the caller must have set, with category names. It also rebuilds
	 * mCategorySet and selects the entry whose id equals mParentId. count is one more than the
	 * number of categories, so the loop covers indexes 0 to length-1, and a null list leaves the
	 * spinner empty. Example: ids 5, 7 and 9 with mParentId 7 select position 1; with no match,
	 * position stays 0.
	 */
	private void initCategorySpinner(Context context) {
        mCategorySet = new HashMap<String, Integer>();
        int position = 0;
        CategoryManager cm = new CategoryManager(this);
        Category[] categories = cm.listCategories();
        int count = 1;
        if (categories != null) {
           count += categories.length;
        }
        ArrayList<String> cnames = new ArrayList<String>();
        for (int i = 1; i<count; i++) {
            cnames.add(categories[i - 1].getCategoryName());
            mCategorySet.put(categories[i - 1].getCategoryName(), categories[i - 1].getCategoryId());
            if (categories[i - 1].getCategoryId() == mParentId) {
                position = i - 1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, cnames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setSelection(position);
	}
	
	/**
	 * Layout id last inflated by getDialogLayout, kept static so that onCreate can rebuild the
	 * wrapper's view after recreation.
	 */
	private static int mShowingDialogId = 0;
	/**
	 * Inflates the layout for a layout id (not a dialog id) and points the widget fields at its
	 * views. It records the id and the view in mShowingDialogId and the wrapper. mSpinner is
	 * shared by the URL and OPML layouts, so it refers to whichever was inflated last. Unknown ids
	 * return null.
	 */
	private View getDialogLayout(int dlgId) {
		View ret = null;
		LayoutInflater inflater = null;
		switch (dlgId) {
		case DIALOG_BYURL:
			inflater = (LayoutInflater) getSystemService(getString(R.string.layout_inflater));
	        ret = inflater.inflate(R.layout.add_channel_by_url, null);
			mTextURL = (EditText) ret.findViewById(R.id.url_address);
	        mSpinner = (Spinner) ret.findViewById(R.id.spinner);
	        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view,
        				int position, long id) {
                    // The name is turned back into an id through mCategorySet. The name itself is
                    // kept for the "move it to this category?" prompt in MSG_ADDBYURL_EXIST.
                    mParentId = mCategorySet.get(mSpinner.getSelectedItem()
                					.toString());
                    mCategoryName = mSpinner.getSelectedItem().toString();
        		}
                public void onNothingSelected(AdapterView<?> arg0) {
        		}   
                });
	        mTextURL.setWidth(1);
	        ViewUtil.inputControl(this, mTextURL, "", Constant.URL_LENGTH);
	        // Debug builds prefill a test address; otherwise the field shows the last typed URL,
	        // or just the prefix.
	        if(Constant.DEBUG)
	        	mTextURL.setText(R.string.test_add_channel_url);
	        else{
	        	if(!mChannelURL.equals(""))
	        		mTextURL.setText(mChannelURL);
		        else
		        	mTextURL.setText(URL_FRONT);
	        }
	        // keep the "http://" prefix from being edited away
	        mTextURL.setOnKeyListener(new View.OnKeyListener()
	        {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(mTextURL.getSelectionStart() < URL_FRONT.length())
					{
						mTextURL.setText(URL_FRONT);
						mTextURL.setSelection(URL_FRONT.length());
						return true;
					}
					else if((keyCode == KeyEvent.KEYCODE_DEL || 
		        			keyCode == KeyEvent.KEYCODE_HOME ||
		                  	keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && 
		        			mTextURL.getSelectionStart() <= URL_FRONT.length())
		        	{
		        		return true;
		        	}
		        	else
		        		return false;
				}
	        });
	        // The cursor starts at the end of whatever text was placed above.
	        mTextURL.setSelection(mTextURL.getText().length());
            initCategorySpinner(this);
            mShowingDialogId = dlgId;
            mDialogWrapper.customView = ret;
            break;
		case DIALOG_ONLINE:
            inflater = (LayoutInflater) getSystemService(getString(R.string.layout_inflater));
            ret = inflater.inflate(R.layout.searchonline_chooseserver, null);
            mTextkeyWord = (EditText)ret.findViewById(R.id.inputText);
            mServerSpinner = (Spinner)ret.findViewById(R.id.spinnersearch);
            // The server spinner lists a string-array resource, and its selected position is what
            // the search screen receives.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
    				this, R.array.search_online_server, android.R.layout.simple_spinner_item);
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		mServerSpinner.setAdapter(adapter);
    		ViewUtil.inputControl(this, mTextkeyWord, "", Constant.EDIT_TEXT_LENGTH);
			mTextkeyWord.setVisibility(View.VISIBLE);
            mShowingDialogId = dlgId;
            mDialogWrapper.customView = ret;
            break;
		// Import dialog layout: it shows the chosen file name, and its spinner sets mParentId,
		// which startImportOPML then uses.
		case DIALOG_OPML_SELECTCATE:
			inflater = (LayoutInflater) getSystemService(getString(R.string.layout_inflater));
	        ret = inflater.inflate(R.layout.add_channel_from_file, null);
	        TextView lbSelectCate = (TextView)ret.findViewById(R.id.txtCatFromFile);
	        Debugger.print("fileName in getDialogLayout()" + mFileName);
	        lbSelectCate.setText(mFileName);
	        mSpinner = (Spinner) ret.findViewById(R.id.spinnerFromFile);
	        mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view,
        				int position, long id) {
                    mParentId = mCategorySet.get(mSpinner.getSelectedItem()
        					.toString());
        		}
        		public void onNothingSelected(AdapterView<?> arg0) {
        		}   
        	});
            initCategorySpinner(this);
            mShowingDialogId = dlgId;
            mDialogWrapper.customView = ret;
            break;
		}
		return ret;
	}
		 
    /**
     * A keyword that is blank after trimming brings up an alert whose OK reopens the search
     * dialog. Otherwise the search screen starts with the keyword and the server position, and an
     * OK result from it finishes this activity.
     */
    private void createOnSearchOnlineListener() {
        mOnSearchOnlineListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
            String keyword = mTextkeyWord.getText().toString().trim();
            int server_position = mServerSpinner.getSelectedItemPosition();
            if(keyword.equals("")) {
                mAlertListener = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton){
    					addChannelOnline();
    				}        	
                };
                ViewUtil.showMessageDialog(mActivityContext, R.drawable.alert_dialog_icon_attention, getString(R.string.alert),
                		getString(R.string.key_word_empty), mAlertListener);
            }
            else {
                Intent i = new Intent(mActivityContext, SearchOnlineActivity.class);
                i.putExtra(KEY_WORD, keyword);
                i.putExtra(SEARCH_TYPE, server_position);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            	startActivityForResult(i, REQUEST_SEARCHONLINE);
            }
        }     	
	};
	}

	private void createOnAddChannelByURLListener() {
		mOnAddChannelByURLlistener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton){
        		// The URL is kept as typed, because paths and queries are case-sensitive.
        		mChannelURL = mTextURL.getText().toString().trim();
		           if(mChannelURL.equalsIgnoreCase(URL_FRONT)) {
		        	   mAlertListener = new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) {
		        					addChannelByURL();
		        				}   
		        		  };           
	        		  ViewUtil.showMessageDialog(mActivityContext, 0, getString(R.string.alert),
	        				  getString(R.string.channel_url_empty), mAlertListener);
	                }
		           else {
		        	   showDialog(DIALOG_ADD_BY_URL_PROGRESS);
		        	   mThread = new Thread() {
		   				@Override
		   				public void run() {
		   					try {
		   						if (mService != null) {
		   							// Held against onResult, which may come before the id is stored.
		   							synchronized (mCallback) {
		   								mAddByURLId = mService.startAddChannelByUrl(mParentId, mChannelURL);
		   							}
		   						}
		   					} catch (Exception e) { 
		   						Debugger.print(e);
		   					}
		   				}
		   			};
		   			mThread.start();
		           }        		
            }   
		};

	}

	/**
	 * Registering mCallback on connect is what lets results and login requests for this activity's
	 * tasks reach it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IRSSReaderService.Stub.asInterface(service);
			if (mService == null || mCallback == null) {
				return;
			}
			try {
				mService.registerCallback(mCallback);
			} catch (Exception e) {
				Debugger.printError("register callback in ChannelActivity failed.");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mService == null || mCallback == null) {
				return;
			}
			try {
				mService.unregisterCallback(mCallback);
			} catch (Exception e) { }
		}
	};

	/**
	 * The service invokes these methods. Because onAuthURL blocks its caller until
	 * onActivityResult runs on the main thread, it must never be called on the main thread.
	 */
	private IRSSReaderServiceCallback mCallback = new IRSSReaderServiceCallback.Stub() {

		// The authentication screen is given the typed URL (not the url argument) and the id of
		// the selected category. The method then polls every 100 ms until mWaiting is cleared and
		// returns a map with keys "username" and "password". On cancel paths those fields keep
		// their previous values, which start as empty strings.
		public Map onAuthURL(int taskId, String url) throws RemoteException {
            int pId = mCategorySet.get(mSpinner.getSelectedItem().toString());
            Intent i = new Intent(AddChannelActivity.this, AuthenticationActivity.class);
			i.putExtra(AuthenticationActivity.KEY_XMLADDR, mChannelURL);
            i.putExtra(AuthenticationActivity.KEY_CATEGORYID, pId);
            mFeedXmlAddr = "";
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(i, REQUEST_INPUTAUTH);
            // block until the authentication activity returns
            while(mWaiting) {
            	Sleep(100);
            }
            mWaiting = true;
            HashMap<String , String> mHashMap = new HashMap<String , String>();
            mHashMap.put("username", mUsername);
            mHashMap.put("password", mPassword);
            return mHashMap;
		}

		// Ids of 0 or below, and ids matching neither stored task, are ignored, apart from
		// dismissing a matching progress dialog. Example: with mAddByURLId at 12, SUCCESS for task
		// 12 dismisses the URL progress dialog, posts MSG_ADDBYURL_FINISH and resets both ids to
		// -1. Result codes not listed post nothing.
		public synchronized void onResult(int taskId, int resultCode, String result) throws RemoteException {
			Debugger.print("AddChannelActivity", taskId + ":" + resultCode + "(onResult)");
			if (taskId <= 0) {
				return;
			}
			if (taskId == mAddByURLId) {
				try {
					if (mUrlProgress != null && mUrlProgress.isShowing()) {
						mUrlProgress.dismiss();
					}
					removeDialog(DIALOG_ADD_BY_URL_PROGRESS);
				} catch (Exception e) { Debugger.print(e); }
			}
			if (taskId == mAddFromOPMLId) {
				try {
					if (mOPMLProgress != null && mOPMLProgress.isShowing()) {
						mOPMLProgress.dismiss();
					}
					removeDialog(DIALOG_ADD_FROM_FILE_PROGRESS);
				} catch (Exception e) { Debugger.print(e); }
			}
			if (taskId != mAddFromOPMLId && taskId != mAddByURLId) {
				return;
			}
			switch (resultCode) {
			case ResultWrapper.SUCCESS:
				if (taskId == mAddFromOPMLId) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYOPML_FINISH, result));
					Debugger.print("finished: " + result);
				} else if (taskId == mAddByURLId) {
					mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYURL_FINISH, result));
				}
				break;
			case ResultWrapper.ERROR_UNKOWN:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_UNKNOWN_ERROR, result));
				break;
			case ResultWrapper.ERROR_NETWORK:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYURL_ERROR_CONNECT, result));
				break;
			case ResultWrapper.ERROR_INVALID_RSS:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_INVALID_RSS, result));
				break;
			case ResultWrapper.ERROR_CHANNEL_EXISTED:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYURL_EXIST, result));
				break;
			case ResultWrapper.ERROR_UNKOWN_CATEGORY:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_UNKOWN_CATEGORY, result));
				break;
			case ResultWrapper.ERROR_INVALID_OPMLFILE:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_INVALID_OPMLFILE, result));
				break;
			case ResultWrapper.ERROR_FILE_NOT_EXISTED:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_FILE_NOT_EXISTED, result));
				break;
			case ResultWrapper.ERROR_CHANNEL_FULL:
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ADDBYURL_OUTOFINDEX, result));
				break;
            case ResultWrapper.ERROR_TIME_OUT:
                // This is the only result posted without the service's result string.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_OUT));
                break;
			}
			mAddFromOPMLId = -1;
			mAddByURLId = -1;
		}

		public void onSearchRecvedOne(int taskId, String siteName, String siteUrl, String description) throws RemoteException {
			//do nothing here~!
		}
	};

	/**
	 * Created during construction on the main thread, so every message is handled there, where
	 * dialogs may be shown.
	 */
	private Handler mHandler = new Handler() {
		private ProgressDialog pd = null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADDBYURL_FINISH:
				ViewUtil.showMessageDialog(AddChannelActivity.this, R.drawable.alert_dialog_icon_good, getString(R.string.addchannel_success),
						getString(R.string.addchannel_suc_byurl), mOnFinishListener);
				break;
			case MSG_ADDBYOPML_FINISH:
				// result message has the form "added/total"
				if (msg.obj != null) {
					// Example: "3/5" splits into "3" and "5", so [TOTAL_COUNT] becomes 5 and
					// [ADDED_COUNT] becomes 3. Text that does not split into exactly two parts
					// shows no dialog.
					String addInfo = msg.obj.toString();
					if (addInfo != null) {
						String[] tmp = addInfo.split("/");
						if (tmp.length == 2) {
							String message = getString(R.string.addchannel_opml_finish);
							int itemAdded = Integer.valueOf(tmp[0]);
							message = message.replace("[TOTAL_COUNT]", String.valueOf(Integer.valueOf(tmp[1]).intValue()));
							message = message.replace("[ADDED_COUNT]", String.valueOf(itemAdded));
							ViewUtil.showMessageDialog(AddChannelActivity.this, 
									R.drawable.alert_dialog_icon_good, getString(R.string.addchannel_title), message, mOnFinishListener);
						}
					}
				}
				break;
			case MSG_UNKOWN_CATEGORY:
				// Errors that clear mChannelURL use mOnFinishListener, which closes the screen;
				// those using mOnCancelListener keep the URL so it can be retried.
				mChannelURL = "";
				ViewUtil.showMessageDialog(AddChannelActivity.this, R.drawable.alert_dialog_icon_attention, getString(R.string.alert), 
						getString(R.string.unknown_category), mOnFinishListener);
				break;
			case MSG_ADDBYURL_EXIST:
				// The existing channel is looked up by the typed URL. If it is unknown or already
				// in the chosen category, a plain error is shown; otherwise the user is offered a
				// move into mCategoryName, which mExistListener performs.
				mChannel = mChannelManager.getChannel(mChannelURL);
				if (mChannel == null || mChannel.getParentId() == mParentId) {
					ViewUtil.showMessageDialog(AddChannelActivity.this,
							R.drawable.alert_dialog_icon_attention, 
							getString(R.string.addchannel_err_title), 
							getString(R.string.addchannel_err_existedurl),
							mOnCancelListener);
				} else {
					ViewUtil.showMessageDialogWithCancel(AddChannelActivity.this,
							R.drawable.alert_dialog_icon_attention, 
							getString(R.string.alert), 
							getString(R.string.addchannel_err_existedurl_cate) + " " + mCategoryName + "?", 
							mExistListener);
				}
				break;
			case MSG_INVALID_RSS:
				ViewUtil.showMessageDialog(AddChannelActivity.this, R.drawable.alert_dialog_icon_attention,
						getString(R.string.addchannel_err_title), getString(R.string.addchannel_err_invailurl),
						mOnCancelListener);
				break;
			case MSG_INVALID_OPMLFILE:
				mChannelURL = "";
				ViewUtil.showMessageDialog(AddChannelActivity.this, R.drawable.alert_dialog_icon_attention, getString(R.string.alert),
						getString(R.string.invalid_opml_file), mOnFinishListener);
				break;
			// Cancels the stored URL task, clears its id and dismisses the URL progress dialog. If
			// cancelTask throws, the method returns without dismissing the dialog or calling
			// super.
			case MSG_ADDBYURL_CANCEL:
				try {
					if (mService != null) {
						if (mAddByURLId > -1) {
							try {
                                mService.cancelTask(mAddByURLId);
                                Debugger.print("cancel task" + mAddByURLId);
								mAddByURLId = -1;
							} catch (Exception e) {
								Debugger.print(e);
								return;
							}
							dismissDialog(DIALOG_ADD_BY_URL_PROGRESS);
						}
					}
				} catch (Exception e) {
					Debugger.print(e);
				}
				break;
			case MSG_FILE_NOT_EXISTED:
				mChannelURL = "";
				ViewUtil.showMessageDialog(AddChannelActivity.this, R.drawable.alert_dialog_icon_attention, getString(R.string.alert),
						getString(R.string.file_not_existed), mOnFinishListener);
				break;
			case MSG_ADDBYURL_OUTOFINDEX:
				mChannelURL = "";
				ViewUtil.showMessageDialog(AddChannelActivity.this, R.drawable.alert_dialog_icon_attention, getString(R.string.alert),
						getString(R.string.num_channel_max), mOnFinishListener);
				break;
			case MSG_UNKNOWN_ERROR:
				mChannelURL = "";
				ViewUtil.showMessageDialog(AddChannelActivity.this, R.drawable.alert_dialog_icon_attention, getString(R.string.alert),
						getString(R.string.unknown_error), mOnFinishListener);
				break;
			case MSG_ADDBYURL_ERROR_CONNECT:
				ViewUtil.showMessageDialog(AddChannelActivity.this,
						R.drawable.alert_dialog_icon_attention, 
						getString(R.string.addchannel_err_title),
						getString(R.string.addchannel_err_connect),
						mOnCancelListener);
				break;
            case MSG_TIME_OUT:
                ViewUtil.showMessageDialog(AddChannelActivity.this,
                        R.drawable.alert_dialog_icon_attention, 
                        getString(R.string.alert),
                        getString(R.string.addchannel_url_timeout_error),
                        mOnCancelListener);
                break;
            default:
                break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Only dismisses whichever progress dialogs exist, leaving this screen open so the user can
	 * try again.
	 */
	private DialogInterface.OnClickListener mOnCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if (mUrlProgress != null) {
				mUrlProgress.dismiss();
			}
			if(mOPMLProgress != null){
				mOPMLProgress.dismiss();
			}
		}
	};

	private DialogInterface.OnClickListener mOnFinishListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			finish();
		}
	};
    
    /**
     * Relies on mChannel, which MSG_ADDBYURL_EXIST loads just before it shows the dialog with this
     * listener. It moves that channel to mParentId and saves it.
     */
    private DialogInterface.OnClickListener mExistListener = new DialogInterface.OnClickListener() {
        
        public void onClick(DialogInterface dialog, int whichButton) {
            mChannel.setParentId(mParentId);
            mChannelManager.updateChannel(mChannel);
            Toast.makeText(AddChannelActivity.this, R.string.change_category_suc, Toast.LENGTH_SHORT).show();
        }
    };
    
}

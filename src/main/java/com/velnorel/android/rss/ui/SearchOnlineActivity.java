/*
 * Searches for feeds online through a bound RSS reader service, lists the results as checkable
 * rows, and saves the checked ones into a chosen category. onCreate binds the service and starts a
 * background thread that waits for the connection, asks the service to start a search and keeps
 * the returned task id. The service calls back on its binder thread with each found feed and with
 * a final result, and both go through mHandler so the list and the dialogs change on the UI
 * thread. The checkbox listeners keep mSelectedCount, which enables the Add menu item. Add opens a
 * category dialog whose choice starts a thread that stores the checked channels and then reports
 * how many were tried and stored.
 */
package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Category;
import com.velnorel.android.rss.db.dao.CategoryManager;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.service.IRSSReaderService;
import com.velnorel.android.rss.service.IRSSReaderServiceCallback;
import com.velnorel.android.rss.service.ResultWrapper;
import com.velnorel.android.rss.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchOnlineActivity extends AbstractDialogShowerActivity {
    /**
     * Menu item ID for the add command.
     */
    private static final int MENU_ADD = Menu.FIRST;
    /**
     * Menu item ID for the cancel command.
     */
    private static final int MENU_CANCEL = Menu.FIRST + 1;
    /**
     * Handler message codes, counted up from 1000 so each is distinct: a found feed, the add
     * finished, a search ended with an alert, and a failure to reach the service.
     */
    private static final int MSG_GETINFO = 1000;
    private static final int MSG_SEARCH_ADDFINISH = MSG_GETINFO + 1;
    private static final int MSG_SEARCH_ERROR = MSG_SEARCH_ADDFINISH + 1;

    private static final int MSG_SERVICE_ERROR = MSG_SEARCH_ERROR + 1;
    /**
     * Dialog ids passed to showDialog and removeAndShowDialog and built in onCreateDialog.
     */
    public final int DIALOG_PROGRESS = 11;
    public final int DIALOG_ADD_CHANNEL = 12;
    /**
     * Keys under which onSaveInstanceState stores the two lists and onCreate reads them back.
     */
    private static final String KEY_CHANNEL_LIST = "channel_list";
    private static final String KEY_CHANNEL_URL_LIST = "channel_url_list";
    // the time to wait for service is started.
    private final long TIME_OUT = 5000;
    /**
     * Static, so one wrapper is shared by every instance of this screen; onGenerateDialogWrapper
     * hands it to the superclass.
     */
    private static final AbstractDialogShowerActivity.DialogWrapper mDialogWrapper = new AbstractDialogShowerActivity.DialogWrapper();
    private String mKeyword = "";
    private int mtype = -1;
    /**
     * Counts of checked channels tried and of channels actually stored by the add thread; they
     * fill the finish message.
     */
    private int mItemCount = 0;
    private int mItemAdded = 0;
    /**
     * Search results shown by ChannelAdapter; each Channel also carries its own selected flag.
     */
    private ArrayList<Channel> mChannels = new ArrayList<Channel>();
    // record the channel url get from service. ui will refresh the listview, if
    // a new feed found.
    private ArrayList<String> mChannelUrl = new ArrayList<String>();
    /**
     * Stays null until onServiceConnected runs; the search thread checks it to know whether the
     * connection has arrived.
     */
    private IRSSReaderService mService = null;
    /**
     * Id of the running search task, or -1 when none; onResult reacts only to a callback whose id
     * matches. Being static, it is shared by all instances in the process.
     */
    private static int mTaskForOnline = -1;
    /**
     * Maps category name to id, filled by initCategorySpinner and read by the dialog's OK button;
     * a repeated name keeps the id put last.
     */
    private HashMap<String, Integer> mCategorySet = null;
    private Spinner mCategorySpinner = null;
    // dialog title
    private String mAlertTitle = null;
    // dialog content
    private String mAlertMessage = null;
    /**
     * the item count has been selected.
     */
    private int mSelectedCount = 0;

    /**
     * Closes the screen once a result or finish dialog is acknowledged.
     */
    private DialogInterface.OnClickListener onFinishListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            SearchOnlineActivity.this.finish();
        }
    };

    /**
     * AIDL:Connect to the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       android.os.IBinder service) {
            // Registers the callback as soon as the binder arrives, so the results of the search
            // started afterwards reach this screen.
            mService = IRSSReaderService.Stub.asInterface(service);
            if ((mService != null) && (mCallback != null)) {
                try {
                    mService.registerCallback(mCallback);
                } catch (Exception e) {
                    Debugger.printError(
                            "register callback in ChannelActivity failed.");
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if ((mService != null) && (mCallback != null)) {
                try {
                    mService.unregisterCallback(mCallback);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * AIDL:Callback for the service.
     */
    private IRSSReaderServiceCallback mCallback = new IRSSReaderServiceCallback.Stub() {

        public void onResult(int taskId, int result, String message)
                throws RemoteException {
            Debugger.print("SearchOnlineActivity",
                    taskId + ":" + result + "(onResult)");
            // Ignores results for other tasks and any result after the id was reset to -1, for
            // example after a cancel.
            if (taskId > 0 && (taskId == mTaskForOnline)) {
                try {
                    // The progress dialog is removed for each outcome of this task, including
                    // success with results.
                    removeDialog(DIALOG_PROGRESS);
                } catch (Exception e) {
                    Debugger.print(e);
                }
                switch (result) {
                    case ResultWrapper.SUCCESS:
                        // Success with no collected feeds is shown as "no result". Success with
                        // feeds returns without a dialog and leaves the list up for selection.
                        // The URLs are counted, because the feeds reach mChannels on the UI thread.
                        if ((mChannelUrl != null) && (mChannelUrl.size() <= 0)) {
                            // there are no feed in the topic.
                            mAlertTitle = getString(R.string.searchonline_err_title);
                            mAlertMessage = getString(R.string.searchonline_err_noresult);
                            break;
                        }
                        // nothing to do.
                        return;
                    // Each known error code picks a fixed message; an unknown code shows the text
                    // sent by the service.
                    case ResultWrapper.ERROR_NETWORK:
                        mAlertTitle = getString(R.string.searchonline_err_title);
                        mAlertMessage = getString(R.string.addchannel_err_connect);
                        break;
                    case ResultWrapper.ERROR_CONNECT_RPC:
                        mAlertTitle = getString(R.string.searchonline_err_title);
                        mAlertMessage = getString(R.string.searchonline_err_neterror);
                        break;
                    case ResultWrapper.ERROR_TIME_OUT:
                        mAlertTitle = getString(R.string.searchonline_err_title);
                        mAlertMessage = getString(R.string.addchannel_url_timeout_error);
                        break;
                    default:
                        mAlertTitle = getString(R.string.searchonline_err_title);
                        mAlertMessage = message;
                        break;
                }
                // The alert is shown from the handler because this callback runs on a binder
                // thread; its text comes from mAlertTitle and mAlertMessage, not from the message
                // object.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SEARCH_ERROR,
                        message));
                // Clearing the id turns any later callback for the same task into a no-op.
                mTaskForOnline = -1;
            }
        }

        public Map onAuthURL(int taskId, String addr) throws RemoteException {
            // don't call this method here.
            return null;
        }

        @SuppressWarnings("unused")
        public void onSearchRecvedOne(int taskId, String siteName, String siteUrl,
                                      String desc) throws RemoteException {

            // Duplicate URLs from the service are dropped here, before a Channel is built, so each
            // feed is listed once.
            if (mChannelUrl != null) {
                if (mChannelUrl.contains(siteUrl)) {
                    return;
                } else {
                    mChannelUrl.add(siteUrl);
                }
            }
            Channel c = new Channel();
            c.setChannelName(siteName);
            c.setChannelURL(siteUrl);
            c.setDescription(desc);
            // The handler adds the feed on the UI thread, which the list view reads the list on,
            // and builds a fresh adapter at once, so the list grows as results arrive.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_GETINFO, c));
        }
    };

    /**
     * Handler to refresh the list and show the result dialogs.
     */
    private Handler mHandler = new Handler() {
        private ProgressDialog pd = null;

        public void handleMessage(Message msg) {
            // Any exception in the cases below is swallowed so the base handler still runs.
            try {
                switch (msg.what) {
                    case MSG_GETINFO:
                        // Each arriving feed replaces the adapter, so the list redraws with all
                        // feeds so far.
                        mChannels.add((Channel) msg.obj);
                        setListAdapter(new ChannelAdapter(SearchOnlineActivity.this));
                        break;
                    case MSG_SEARCH_ERROR:
                        ViewUtil.showMessageDialog(SearchOnlineActivity.this,
                                R.drawable.alert_dialog_icon_attention,
                                mAlertTitle, mAlertMessage, onFinishListener);
                        break;
                    case MSG_SEARCH_ADDFINISH:
                        // Add Channel closes too once channels are added from a search.
                        setResult(Activity.RESULT_OK);
                        mAlertTitle = getString(R.string.searchonline_suc);
                        String message = getString(R.string.searchonline_finish_message);
                        // Picks singular or plural: with 3 checked and 1 stored, [ITEMCOUNT]
                        // becomes "3 items" and [ADDEDCOUNT] "1 item"; a count of 0 also reads
                        // "item".
                        if (mItemCount > 1) {
                            message = message.replace("[ITEMCOUNT]", String.valueOf(mItemCount) + " items");
                        } else {
                            message = message.replace("[ITEMCOUNT]", String.valueOf(mItemCount) + " item");
                        }
                        if (mItemAdded > 1) {
                            message = message.replace("[ADDEDCOUNT]", String.valueOf(mItemAdded) + " items");
                        } else {
                            message = message.replace("[ADDEDCOUNT]", String.valueOf(mItemAdded) + " item");
                        }
                        ViewUtil.showMessageDialog(SearchOnlineActivity.this,
                                R.drawable.alert_dialog_icon_good,
                                mAlertTitle, message, onFinishListener);
                        break;
                    case MSG_SERVICE_ERROR:
                        Toast.makeText(SearchOnlineActivity.this,
                                getString(R.string.connect_service_error),
                                Toast.LENGTH_SHORT).show();
                        // Without the service no search can run, so the screen closes after the
                        // toast.
                        SearchOnlineActivity.this.finish();
                        break;
                    default:
                }
            } catch (Exception e) {

            }
            super.handleMessage(msg);
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(MENU_ADD);

        // Add is enabled only while at least one row is checked, as counted by the checkbox
        // listener in ChannelAdapter.
        if (this.mSelectedCount <= 0) {
            if (item != null) {
                item.setEnabled(false);
            }
        } else {
            if (item != null) {
                item.setEnabled(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, R.string.searchonline_menu_add).setIcon(
                R.drawable.add_channel_gray);
        menu.add(0, MENU_CANCEL, 0, R.string.searchonline_menu_cancel).setIcon(
                R.drawable.cancel_gray);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                // Only opens the category dialog; storing happens once a category is chosen there.
                removeAndShowDialog(DIALOG_ADD_CHANNEL);
                break;
            case MENU_CANCEL:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                // do nothing.
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.searchonline);
        } catch (Exception e) {
            // If the layout cannot be set, the screen is asked to finish, but the rest of onCreate
            // still runs.
            finish();
        }
        // start service.
        Intent intent = new Intent(getString(R.string.service));
        // The service is addressed by an action string from resources, and BIND_AUTO_CREATE starts
        // it if needed; the connection arrives later, asynchronously.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // A fresh start runs a new search; a restart from saved state only restores the lists and
        // starts no search.
        if (savedInstanceState == null) {

            if (getIntent() == null) {
                finish();
            } else {
                mKeyword = getIntent().getStringExtra("keyword");
                mtype = getIntent().getIntExtra("", -1);

                // An empty adapter first, so the list exists before any result arrives.
                ChannelAdapter adapter = new ChannelAdapter(this);
                setListAdapter(adapter);

                setTitle(getString(R.string.searchonline_title) + mKeyword);
                // The progress dialog stays up until onResult removes it or the user cancels it.
                showDialog(DIALOG_PROGRESS);
                new Thread() {
                    public void run() {
                        // The connection may not have arrived yet. join on the running thread
                        // itself cannot return through that thread ending, so it waits the full
                        // TIME_OUT of 5000 ms and then checks once more.
                        if (mService == null) {
                            try {
                                this.join(TIME_OUT);
                            } catch (InterruptedException e) {
                                Debugger.print(e);
                            }
                            if (mService == null) {
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MSG_SERVICE_ERROR));
                                return;
                            }
                        }
                        try {
                            if (mService != null) {
                                // The returned id is kept so onResult can match callbacks to this
                                // search; a RemoteException leaves the previous value in place.
                                mTaskForOnline = mService.startSearchChannelOnline(
                                        mKeyword, mtype);
                            }
                        } catch (RemoteException e) {
                            Debugger.print(e);
                        }
                        // An id of -1 or below means the search never started, so the screen
                        // reports a service error and closes.
                        if (mTaskForOnline <= -1) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(MSG_SERVICE_ERROR));
                        }
                        Debugger.print("tag", mTaskForOnline + " ");
                    }
                }.start();

                ListView listView = getListView();
                if (listView != null) {
                    listView.requestFocus();
                }
            }

        } else {
            mKeyword = savedInstanceState.getString("keyword");
            mtype = savedInstanceState.getInt("");

            // The URL list comes back too, so duplicate checks keep matching the restored feeds.
            mChannelUrl = (ArrayList<String>) savedInstanceState
                    .getSerializable(KEY_CHANNEL_URL_LIST);
            // The count is restored with the per-channel flags so the Add item's enabled state
            // matches the restored checks.
            mSelectedCount = savedInstanceState.getInt("KEY_COUNT");
            setTitle("Keyword: " + mKeyword);
            ArrayList<Channel> channel = (ArrayList<Channel>) savedInstanceState
                    .getSerializable(KEY_CHANNEL_LIST);
            // Copies into the existing list, since the adapter reads the field directly.
            if (channel != null) {
                if (this.mChannels != null) {
                    mChannels.clear();
                    mChannels.addAll(channel);
                } else {
                    mChannels = new ArrayList<Channel>();
                    mChannels.addAll(channel);
                }
            }

            if (this.mChannels != null) {
                ChannelAdapter adapter = new ChannelAdapter(this);

                setListAdapter(adapter);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("keyword", mKeyword);
        outState.putInt("", mtype);
        // The lists are stored whole so a recreated screen shows the same rows and checks without
        // searching again.
        outState.putSerializable(KEY_CHANNEL_LIST, mChannels);
        outState.putSerializable(KEY_CHANNEL_URL_LIST, mChannelUrl);
        outState.putInt("KEY_COUNT", mSelectedCount);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        boolean selected = false;
        // Flips the row's selected flag and mirrors it on the checkbox; setChecked then fires the
        // checked-change listener, which adjusts mSelectedCount.
        if (!mChannels.get(position).isFeedSelect()) {
            selected = true;
        }
        mChannels.get(position).setFeedSelect(selected);
        CheckBox rb = (CheckBox) v.findViewById(android.R.id.checkbox);
        if (rb != null) {
            rb.setChecked(selected);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unbindService throws if the connection is not bound, so the error is caught and
            // logged. The callback is unregistered first, so the service drops this screen.
            if (mService != null) {
                mService.unregisterCallback(mCallback);
            }
            unbindService(mConnection);
        } catch (Exception e) {
            Debugger.print(e);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS:
                try {
                    ProgressDialog cmdDrop = new ProgressDialog(this);
                    // Cancelling stops the service task and clears the id so late callbacks are
                    // ignored. The screen closes only if no feed has arrived yet; otherwise the
                    // partial list stays up for selection.
                    cmdDrop.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            try {
                                mService.cancelTask(mTaskForOnline);
                                Debugger.print("service cancel", mTaskForOnline
                                        + " canceled");
                                mTaskForOnline = -1;
                            } catch (Exception e) {
                                Debugger.print(e);
                            }
                            if ((mChannels == null) || (mChannels.size() <= 0)) {
                                SearchOnlineActivity.this.finish();
                            }
                        }

                    });
                    cmdDrop.setIndeterminate(true);
                    cmdDrop.setCancelable(true);
                    cmdDrop.setMessage(getString(R.string.searchonline_process_searching));
                    dialog = cmdDrop;
                } catch (Throwable re) {
                    Debugger.print(re);
                }
                break;
            case DIALOG_ADD_CHANNEL:
                // The category chosen here is handed to a worker thread, which stores the checked
                // channels off the UI thread.
                dialog = createCategoryChooseDialog(new ChannelActivity.OnCategorySelectedListener() {

                    public void onSelected(int category, String name) {
                        new Thread() {
                            public void run() {
                                ChannelManager cm = new ChannelManager(
                                        SearchOnlineActivity.this);
                                Channel channel;
                                boolean needAddChannelToCache = true;
                                // Walks every result, counting each checked one in mItemCount and,
                                // in mItemAdded, only those addChannel accepts; both counters are
                                // fields and are not reset here.
                                for (int i = 0; i < mChannels.size(); i++) {
                                    channel = mChannels.get(i);
                                    if (channel.isFeedSelect()) {
                                        mItemCount++;
                                        channel.setParentId(category);
                                        if (cm.addChannel(channel)) {
                                            mItemAdded++;
                                            if (needAddChannelToCache) {
                                                // With needAddChannelToCache set true, each stored
                                                // channel is then read back by its URL through
                                                // getChannel.
                                                cm.getChannel(channel.getChannelURL());
                                            }
                                        }
                                    }
                                }
                                // The finish is reported through the handler so its dialog is
                                // shown on the UI thread.
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MSG_SEARCH_ADDFINISH));
                            }
                        }.start();
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private View initCategorySpinner(Context context) {
        mCategorySet = new HashMap<String, Integer>();
        CategoryManager fm = new CategoryManager(context);
        Category[] categories = fm.listCategories();
        // One more than the number of categories, so the loop below runs i from 1 to length; with
        // 3 categories, count is 4 and indices 0 to 2 are read.
        int count = 1;
        if (categories != null) {
            count += categories.length;
        }
        ArrayList<String> cnames = new ArrayList<String>();
        for (int i = 1; i < count; i++) {
            // Names enter the spinner in list order and are mapped to their ids for the OK button.
            cnames.add(categories[i - 1].getCategoryName());
            mCategorySet.put(categories[i - 1].getCategoryName(),
                    categories[i - 1].getCategoryId());
        }

        final LayoutInflater factory = LayoutInflater.from(this);
        View view = factory.inflate(R.layout.dialog_changecategory, null);

        // Kept in a field because the OK listener reads the chosen name from it.
        mCategorySpinner = (Spinner) view.findViewById(R.id.categorylist);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item,
                cnames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategorySpinner.setAdapter(adapter);
        return view;
    }

    private Dialog createCategoryChooseDialog(ChannelActivity.OnCategorySelectedListener onSelectedListener) {
        CategoryManager cm = new CategoryManager(this);
        Category[] category = cm.listCategories();
        int count = category.length;
        Dialog dialog;
        // With no categories, only a notice with a Cancel button is shown and nothing is stored.
        if (count == 0) {
            TextView tv = new TextView(this);
            tv.setPadding(8, 0, 8, 0);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(18);
            tv.setText(R.string.choose_category_message);
            dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon_attention).setTitle(R.string.alert)
                    .setView(tv).setPositiveButton(R.string.cancel, null)
                    .create();
        } else {
            // Lists the categories again through initCategorySpinner, which also refills
            // mCategorySet.
            View view = initCategorySpinner(this);
            final String[] categoryName = new String[count];
            for (int i = 0; i < category.length; i++) {
                categoryName[i] = category[i].getCategoryName();
            }

            class OnCategoryDialogClickListener implements
                    android.content.DialogInterface.OnClickListener {
                private ChannelActivity.OnCategorySelectedListener mOnSelectedListener;

                public OnCategoryDialogClickListener(
                        ChannelActivity.OnCategorySelectedListener onSelectedListener) {
                    super();
                    this.mOnSelectedListener = onSelectedListener;
                }

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Maps the spinner's name back to an id; if the name is not in mCategorySet,
                    // the listener gets -1 and an empty name.
                    String categoryName = mCategorySpinner.getSelectedItem().toString();
                    int categoryId = -1;
                    Integer selectedId = mCategorySet.get(categoryName);
                    if (selectedId != null) {
                        categoryId = selectedId.intValue();
                        this.mOnSelectedListener
                                .onSelected(categoryId, categoryName);
                    } else {
                        this.mOnSelectedListener.onSelected(-1, "");
                    }

                }
            }
            dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon_attention)
                    .setTitle(R.string.choose_category)
                    .setView(view)
                    .setPositiveButton(
                            R.string.ok,
                            new OnCategoryDialogClickListener(onSelectedListener))
                    .setNegativeButton(R.string.cancel, null).create();
        }
        return dialog;
    }

    /**
     * Returns the static wrapper shared by all instances.
     */
    protected DialogWrapper onGenerateDialogWrapper() {
        return mDialogWrapper;
    }

    /**
     * Reads mChannels live, so each replacement adapter shows the current list.
     */
    private class ChannelAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public ChannelAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // A null list gives zero rows.
            return mChannels != null ? mChannels.size() : 0;
        }

        public Object getItem(int position) {
            return mChannels != null ? mChannels.get(position) : null;
        }

        public long getItemId(int position) {
            // The position serves as the id, since rows have no stable id of their own.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Reuses a recycled row when one is offered and inflates a new one otherwise.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.search_online_row, parent, false);
            } else {
                v = convertView;
            }
            bindView(position, v);
            return v;
        }

        private void bindView(int position, View view) {
            TextView name = (TextView) view
                    .findViewById(R.id.search_online_name);
            name.setText(mChannels.get(position).getChannelName());
            TextView info = (TextView) view
                    .findViewById(R.id.search_online_info);
            info.setText(mChannels.get(position).getChannelURL());
            CheckBox rb = (CheckBox) view.findViewById(android.R.id.checkbox);
            if (rb != null) {
                // The recycled box's old listener must not count this rebinding as a selection.
                rb.setOnCheckedChangeListener(null);
                rb.setChecked(mChannels.get(position).isFeedSelect());

                // A click on the box flips the model flag at this row's position; the CheckBox
                // changes its own checked state, and that change reaches the checked-change
                // listener below.
                class OnNumOnClickListener implements View.OnClickListener {
                    private int mPosition = 0;

                    public OnNumOnClickListener(int position) {
                        mPosition = position;
                    }

                    public void onClick(View clicked) {
                        // toggle the selection of the channel at this position
                        boolean selected = !mChannels.get(mPosition).isFeedSelect();
                        mChannels.get(mPosition).setFeedSelect(selected);
                    }
                }

                rb.setOnClickListener(new OnNumOnClickListener(position));
                // Counts checks and unchecks; apart from restoring saved state, this is the only
                // place mSelectedCount changes.
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            mSelectedCount++;
                        } else {
                            mSelectedCount--;
                        }
                    }
                });
            }
        }
    }

}

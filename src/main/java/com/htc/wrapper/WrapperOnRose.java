/*
 * Wraps a bound RSS reader service and a set of local database managers behind one object that a
 * UI layer calls. Long-running jobs (adding a channel by URL, refreshing a channel, OPML import
 * and export, online feed search) are started on the remote service, which returns a task id. Each
 * id is recorded in a task list for its kind of job, and the matching service callback stub
 * forwards only results for ids in that list to the caller's IROSECallback. Each kind of job has
 * its own ServiceConnection, flag and callback stub, and all five connections write the one shared
 * mService field. The task-starting methods call mService right after bindService returns, so they
 * rely on a connection made earlier, such as the one Init sets up. Synchronous reads and updates
 * skip the service and go straight to the managers, chosen by integer codes; Unbind releases every
 * connection whose flag is set.
 */
package com.htc.wrapper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.HtcDebugger;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Channel;
import com.velnorel.android.rss.db.dao.ChannelManager;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.db.dao.KeywordMapManager;
import com.velnorel.android.rss.db.dao.PreinstallManager;
import com.velnorel.android.rss.db.dao.TagMapManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.service.IRSSReaderService;
import com.velnorel.android.rss.service.IRSSReaderServiceCallback;
import com.velnorel.android.rss.util.HtmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WrapperOnRose implements BaseWrapper {
	private static final String TAG = "WrapperOnRose";
	
	/* status */
	private static int Task_Num = 0;
	/**
	 * Connection flags of this instance. Once it is connected, Init skips binding and reports
	 * success at once.
	 */
	private boolean INIT_CONN = false;
	/**
	 * Each flag is set in its connection's onServiceConnected and cleared in its
	 * onServiceDisconnected or in Unbind; Unbind only unbinds connections whose flag is true.
	 */
	private boolean AC_CONN = false;
	private boolean RF_CONN = false;
	private boolean OPML_CONN = false;
	private boolean SF_CONN = false;
	
	/**
	 * Shared by all five connections: whichever connected most recently overwrites it, and every
	 * remote call in this class goes through it. No disconnect handler sets it back to null.
	 */
	private IRSSReaderService mService = null;

	private Context mContext = null;
	
	/* callbacks from outside */
	private IROSECallback mInitCallback = null;
	/**
	 * One caller callback per kind of job. Each start method overwrites its slot, so the results
	 * of an earlier, still-running task of the same kind reach the most recent caller.
	 */
	private IROSECallback mACCallback = null;
	private IROSECallback mRFCallback = null;
	private IROSECallback mOPMLCallback = null;
	private IROSECallback mSFCallback = null;

	/* intent for service */
	private Intent serviceIntent = null;

	/* task lists. used to filter out unintresting onResult callbacks */
	private ArrayList<Integer> ac_task_list = null;
	/**
	 * An id enters a list when a start call returns it and leaves it in the matching onResult or
	 * in cancelTask, so a finished or cancelled task is no longer forwarded.
	 */
	private ArrayList<Integer> rf_task_list = null;
	private ArrayList<Integer> opml_task_list = null;
	private ArrayList<Integer> sf_task_list = null;
	
	/**
	 * Maps refresh task id to channel id, and mRefreshTaskMap maps it back; both are filled
	 * together in RefreshChannel and emptied together in cancelTask and the refresh onResult.
	 * Example: refreshing channel 7 as task 42 stores 42→7 here and 7→42 in the other map.
	 */
	private HashMap<Integer, Integer> mRefreshChannelMap = null;
	private HashMap<Integer, Integer> mRefreshTaskMap = null;
	/* managers */
	private ChannelManager mChannelManager = null;
	private HeadlineManager mHeadlineManager = null;
	private TagMapManager mTagMapManager = null;
	private KeywordMapManager mKeywordMapManager = null;
	private PreinstallManager mPreinstallManager = null;

	/**
	 * Codes read by getTagsOrKeywords.
	 */
	private static final int GET_TAG_CODE = 11;
	private static final int GET_KEYWORD_CODE = 12;
	
	/**
	 * Codes read by getInfo; the rest are declared further down.
	 */
	private static final int GET_INFO_CODE_HEADLINE_COUNT_KEYWORD = 26;
	private static final int GET_INFO_CODE_HEADLINE_COUNT_TAG = 25;
	
	/**
	 * Codes read by setInfo.
	 */
	private static final int SET_INFO_CODE_CHANNEL_REFRESH = 36;
	private static final int SET_INFO_CODE_HEADLINE_ORDER = 35;
	private static final int SET_INFO_CODE_HEADLINE_PREDOWNLOAD = 34;
	private static final int SET_INFO_CODE_CHANNEL_NAME = 33;
	private static final int SET_INFO_CODE_HEADLINE_LOCKED = 32;
	private static final int SET_INFO_CODE_HEADLINE_READ = 31;
	/**
	 * Codes read by getHeadlines, together with GET_HEADLINE_CODE_LOCKED and
	 * GET_HEADLINE_CODE_CHANNEL below.
	 */
	private static final int GET_HEADLINE_CODE_KEYWORD_AND_UPDATE = 8;
	private static final int GET_HEADLINE_CODE_KEYWORD = 7;
	private static final int GET_HEADLINE_CODE_TAG = 6;
	private static final int GET_HEADLINE_CODE_PREDOWNLOAD = 5;
	private static final int GET_HEADLINE_CODE_UNREAD = 4;
	private static final int GET_HEADLINE_CODE_READ = 3;
	/**
	 * Codes read by getChannels.
	 */
	private static final int GET_CHANNEL_CODE_ING = 1;
	private static final int GET_CHANNEL_CODE_PREINSTALL = 2;

	/**
	 * Shares the value 2 with GET_CHANNEL_CODE_PREINSTALL, but the two are read by different
	 * switches, so they never clash.
	 */
	private static final int GET_HEADLINE_CODE_LOCKED = 2;

	private static final int GET_HEADLINE_CODE_CHANNEL = 1;

	/**
	 * More getInfo codes.
	 */
	private static final int GET_INFO_CODE_CHANNEL_REFRESH = 28;	
	private static final int GET_INFO_CODE_HEADLINE_ORDER = 27;	
	private static final int GET_INFO_CODE_HEADLINE_COUNT_PREDOWNLOAD = 24;
	private static final int GET_INFO_CODE_HEADLINE_COUNT_LOCKED = 23;
	private static final int GET_INFO_CODE_HEADLINE_COUNT_UNREAD = 22;
	private static final int GET_INFO_CODE_HEADLINE_COUNT = 21;


	/**
	 * No binding happens here; it only builds the service intent from a string resource and
	 * creates the managers. PreinstallManager is handed the same ChannelManager instance that this
	 * class uses.
	 */
	public WrapperOnRose(Context context) {
		mContext = context;
		serviceIntent = new Intent(context.getString(R.string.service));
		mChannelManager = new ChannelManager(context);
		mHeadlineManager = new HeadlineManager(context);
		mTagMapManager = new TagMapManager(context);
		mKeywordMapManager = new KeywordMapManager(context);
		mPreinstallManager = new PreinstallManager(context, mChannelManager);
		
		ac_task_list = new ArrayList<Integer>();
		rf_task_list = new ArrayList<Integer>();
		opml_task_list = new ArrayList<Integer>();
		sf_task_list = new ArrayList<Integer>();
		
		mRefreshChannelMap = new HashMap<Integer, Integer>();
		mRefreshTaskMap = new HashMap<Integer, Integer>();
	}

	
	/**
	 * Stores cb even when already connected, so a later disconnect reports 0 to the most recent
	 * caller of Init.
	 */
	public void Init(final IROSECallback cb) {
		mInitCallback = cb;

		// if it is already initialized, the callback is called immediatly
		if(!INIT_CONN) {
			HtcDebugger.Say_Eng("first init");
			// BIND_AUTO_CREATE starts the service if it is not running. The result arrives later
			// through mInitConnection, which reports 1 on connect.
			mContext.bindService(serviceIntent, mInitConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			if(cb != null) {
				/*
				 * the service may already be null here,
				 * so just check if the cb is null.
				 */
				HtcDebugger.Say_Eng("second init");		
				// Any exception from the callback is caught and printed, so Init does not throw
				// because of the caller's code.
				try { mInitCallback.onInitComplete(1); }
				catch(Exception e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * Preinstall calls go straight to PreinstallManager, with no service, task id or callback
	 * involved.
	 */
	public void Preinstall(final String filepath) {
		mPreinstallManager.importOPML(filepath);		
	}
	
	public boolean addPreinstallChannel(int id) {
		return mPreinstallManager.addChannel(id);
	}
	
	public void insertPreinstallChannel(String name, String url, String category, String img_path) {
		mPreinstallManager.insertChannel(name, url, category, img_path);
	}

	/**
	 * Writes the channel through ChannelManager directly, unlike AddChannel, which goes through
	 * the service; the result is the manager's boolean.
	 */
	public boolean addChannelInternal(String title, String url,
			String description) {
		Channel c = new Channel();
		c.setChannelName(title);
		c.setChannelURL(url);
		c.setDescription(description);
		return mChannelManager.addChannel(c);
	}

	/**
	 * Only the init connection also stops the service; the others are just unbound. Each flag is
	 * cleared before its unbind call, and a single try surrounds all five steps, so an exception
	 * in one step skips every step after it.
	 */
	public void Unbind() {
		HtcDebugger.Say_Eng("init = " + INIT_CONN + 
				", ac = " + AC_CONN + 
				", rf = " + RF_CONN + 
				", opml = " + OPML_CONN + 
				", sf = " + SF_CONN);
		try {
			if (INIT_CONN) {
				HtcDebugger.Say_Eng("unbind init conn");
				INIT_CONN = false;
				mContext.stopService(serviceIntent);
				mContext.unbindService(mInitConnection);

			}

			if (AC_CONN) {
				AC_CONN = false;
				HtcDebugger.Say_Eng("unbind ac conn");
				mContext.unbindService(mACConnection);
			}

			if (RF_CONN) {
				RF_CONN = false;
				HtcDebugger.Say_Eng("unbind rf conn");
				mContext.unbindService(mRFConnection);
			}

			if (OPML_CONN) {
				OPML_CONN = false;
				HtcDebugger.Say_Eng("unbind opml conn");
				mContext.unbindService(mOPMLConnection);
			}

			if (SF_CONN) {
				SF_CONN = false;
				HtcDebugger.Say_Eng("unbind sf conn");
				mContext.unbindService(mSFConnection);
			}
		} catch (Exception e) {
			HtcDebugger.Say_Eng("exception when unbinding service in WOR");
			e.printStackTrace();
		}

	}

	// return task id
	@Override
	public int AddChannel(IROSECallback cb, String url) {
		int taskId = -1;
		// This bindService is asynchronous: mACConnection registers mCallback_ROSE_AC later, while
		// the start call below uses the mService that is already set.
		mACCallback = cb;
		mContext.bindService(serviceIntent, mACConnection,
				Context.BIND_AUTO_CREATE);
        try {
            // The returned id is recorded so that mCallback_ROSE_AC forwards its result. On
            // RemoteException the method returns -1 and records nothing.
            taskId = mService.startAddChannelByUrl(1, url);
            ac_task_list.add(taskId);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return taskId;
    }

    // return task id
    @Override
    public int RefreshChannel(IROSECallback cb, int channel_id) {
        int taskId = -1;
        mRFCallback = cb;
        mContext.bindService(serviceIntent, mRFConnection, Context.BIND_AUTO_CREATE);
        // A channel that is already refreshing is not started again and -1 is returned; the
        // callback and bind above still take effect. Example: after RefreshChannel(cb, 7) returned
        // 42, a second call with 7 finds 7 among the values and returns -1 until task 42 finishes
        // or is cancelled.
        if(mRefreshChannelMap.containsValue(channel_id)){
			return taskId;
		}
        try {
            taskId = mService.startRefreshChannel(channel_id);
            rf_task_list.add(taskId);
			// Both maps are updated together so that stopRefreshChannel (channel to task) and the
			// refresh onResult (task to channel) stay consistent.
			mRefreshChannelMap.put(taskId, channel_id);		
			mRefreshTaskMap.put(channel_id, taskId);	
        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return taskId;

	}
	
	/**
	 * Channel ids of refreshes started here that have not finished or been cancelled, in HashMap
	 * order, which is unspecified; the array is empty if there are none.
	 */
	public int[] getRefreshChannelIdList(){
		Object[] channelIdList = mRefreshChannelMap.values().toArray();
		int[] result = new int[channelIdList.length];
		for(int i = 0; i < channelIdList.length; i++){
			result[i] = ((Integer) channelIdList[i]).intValue();
		}
        return result;
	}
	
	/**
	 * Asks the service which channel it is refreshing in the background; returns -1 if the remote
	 * call fails.
	 */
	public int getRefreshingChannelId(){
		int cid = -1;
        try {
            cid = (int)mService.getBackRefreshingChannelId();
        }catch (RemoteException e) {
            e.printStackTrace();
        }
        return cid;        
	}
	
	/**
	 * Finds the task for the channel and cancels it through cancelTask, which also clears both
	 * refresh maps. Returns false when this object started no refresh for that channel.
	 */
	boolean stopRefreshChannel(int channelId){
		Integer taskId = mRefreshTaskMap.get(new Integer(channelId));
		if(taskId != null){
			return cancelTask(taskId.intValue());			
		}
		return false;	
	}

    // return task id
    public int StartExportOPML(IROSECallback cb, String filepath, int[] channel_id) {
        // Export and import share mOPMLCallback, opml_task_list and mOPMLConnection, so results
        // from both come back through onOPMLResult.
        int taskId = -1;
        mOPMLCallback = cb;
        mContext.bindService(serviceIntent, mOPMLConnection, Context.BIND_AUTO_CREATE);
        try {
            taskId = mService.startExportOPML(filepath, channel_id);
            opml_task_list.add(taskId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return taskId;
    }

    // return task id
    public int StartImportOPML(IROSECallback cb, String filename) {
        int taskId = -1;
        mOPMLCallback = cb;
        mContext.bindService(serviceIntent, mOPMLConnection, Context.BIND_AUTO_CREATE);
        try {
            taskId = mService.startImportOPML(0, filename);
            opml_task_list.add(taskId);
        } catch(RemoteException e) {
            e.printStackTrace();
        }

        return taskId;
    }

    // return task id
    public int SearchFeed(IROSECallback cb, String keyword, int server) {
        // Results arrive in two stages: each found feed through onSearchRecvedOne while the id is
        // in sf_task_list, then a final onResult that removes it.
        int taskId = -1;
        mSFCallback = cb;
        mContext.bindService(serviceIntent, mSFConnection, Context.BIND_AUTO_CREATE);
        try {
            taskId = mService.startSearchChannelOnline(keyword, server);
            HtcDebugger.Say_Eng("sf taskId = " + taskId);
            sf_task_list.add(taskId);
            HtcDebugger.Say_Eng("after adding sf taskId " + taskId + " to sf_task_list");
        } catch(RemoteException e) {
            e.printStackTrace();
        }

        return taskId;
    }

    @Override
    public boolean cancelTask(int id) {
        HtcDebugger.Say_Eng("cancelTask, task_id = " + id);

        // Boxing the id makes ArrayList.remove(Object) run, which removes the value; with a plain
        // int, remove(int) would drop the element at that index instead.
        if(ac_task_list.remove(new Integer(id))) {
            HtcDebugger.Say_Eng("task " + id + "found in ac_task_list");
        }
        if(rf_task_list.remove(new Integer(id))) {
            HtcDebugger.Say_Eng("task " + id + "found in rf_task_list");
        }
        if(opml_task_list.remove(new Integer(id))) {
            HtcDebugger.Say_Eng("task " + id + "found in opml_task_list");
        }
        if(sf_task_list.remove(new Integer(id))) {
            HtcDebugger.Say_Eng("task " + id + "found in sf_task_list");
        }
		// The removed value is the channel id, which is then used to drop the reverse entry.
		Integer channelId = mRefreshChannelMap.remove(new Integer(id));
		if(channelId != null){
			mRefreshTaskMap.remove(channelId);		
		}
        boolean status = false;
        try {
            status = mService.cancelTask(id);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
        return status;
	}

	/**
	 * Returns null for any code other than 1 and 2.
	 */
	@Override
	public Channel[] getChannels(int code) {
		Channel[] channels = null;
		switch (code) {

		case GET_CHANNEL_CODE_ING:
			channels = mChannelManager.listChannels();
			break;
		case GET_CHANNEL_CODE_PREINSTALL:
			channels = mPreinstallManager.getDefault();
			break;
		default:
			break;
		}
		return channels;
	}

	/**
	 * Unknown codes fall back to the per-channel list. args is read only by the keyword and tag
	 * codes, and channel_id only by the others.
	 */
	@Override
	public Headline[] getHeadlines(int channel_id, int code, String args) {
        Headline[] headlines = null;

        switch (code) {
            case GET_HEADLINE_CODE_CHANNEL:
                headlines = mHeadlineManager.listHeadline(channel_id);
                break;
            case GET_HEADLINE_CODE_KEYWORD:
                headlines = mKeywordMapManager.getHeadlineByKeyword(args);
                break;
            case GET_HEADLINE_CODE_KEYWORD_AND_UPDATE:
                headlines = mKeywordMapManager.applyKeyword(args);
                break;
            case GET_HEADLINE_CODE_LOCKED:
                headlines = mHeadlineManager.listLockedHeadline(channel_id);
                break;
            case GET_HEADLINE_CODE_PREDOWNLOAD:
                headlines = mHeadlineManager.listPredownloadedHeadline(channel_id);
                break;
            case GET_HEADLINE_CODE_READ:
                headlines = mHeadlineManager.listReadHeadline(channel_id);
                break;
            case GET_HEADLINE_CODE_TAG:
                headlines = mTagMapManager.getHeadlineByTag(args);
                break;
            case GET_HEADLINE_CODE_UNREAD:
                headlines = mHeadlineManager.listUnreadHeadline(channel_id);
                break;
            default:
                headlines = mHeadlineManager.listHeadline(channel_id);
        }

        // For every code, the HTML styling in each headline's title and description is stripped in
        // place before the array is returned.
        for(int i = 0; i < headlines.length; i++) {
            headlines[i].setTitle(HtmlUtil.removeHtmlStyle(headlines[i].getTitle()));
            headlines[i].setDescription(HtmlUtil.removeHtmlStyle(headlines[i].getDescription()));
        }

        return headlines;
    }

    /**
     * Returns -1 for unknown codes; otherwise it returns the manager's value unchanged.
     */
    public int getInfo(int code, int channel_id, String args) {
        int result = -1;
        switch (code) {
            case GET_INFO_CODE_HEADLINE_COUNT:
                result = mHeadlineManager.getTotalHeadlinesCount(channel_id);
                break;
            case GET_INFO_CODE_HEADLINE_COUNT_LOCKED:
                result = mHeadlineManager.getLockedHeadlinesCount(channel_id);
                break;
            case GET_INFO_CODE_HEADLINE_COUNT_PREDOWNLOAD:
                result = mHeadlineManager.getPredownloadededHeadlinesCount(channel_id);
                break;
            case GET_INFO_CODE_HEADLINE_COUNT_TAG:
                result = mTagMapManager.getHeadlineCountByTag(args);
                break;
            case GET_INFO_CODE_HEADLINE_COUNT_UNREAD:
                result = mHeadlineManager.getUnReadHeadlinesCount(channel_id);
                break;
            case GET_INFO_CODE_CHANNEL_REFRESH:
                result = mChannelManager.isChannelRefreshing(channel_id);
                break;
            case GET_INFO_CODE_HEADLINE_ORDER:
                result = mHeadlineManager.getOrder();
                break;
            case GET_INFO_CODE_HEADLINE_COUNT_KEYWORD:
                result = mKeywordMapManager.getHeadlineCountByKeyword(args);
                break;
            default:
                break;
        }
        return result;
	}

	public boolean deleteChannel(int channel_id) {
		return mChannelManager.removeChannel(channel_id);
	}

	public boolean deleteHeadline(int headline_id) {
		return mHeadlineManager.removeHeadline(headline_id);
	}

    /**
     * arg2 > 0 means true for the lock and read marks, and arg3 is used only as the new channel
     * name. For HEADLINE_ORDER, arg1 is ignored and true is always returned; unknown codes return
     * false.
     */
    public boolean setInfo(int code, int arg1, int arg2, String arg3) {
        boolean result = false;
        switch (code) {
            case SET_INFO_CODE_HEADLINE_LOCKED:
                result = mHeadlineManager.setLockMark(arg1, arg2 > 0 ? true : false);
                break;
            case SET_INFO_CODE_HEADLINE_PREDOWNLOAD:
                result = mHeadlineManager.setPredownloadMark(arg1, arg2);
                break;
            case SET_INFO_CODE_HEADLINE_READ:
                result = mHeadlineManager.setReadMark(arg1, arg2 > 0 ? true : false);
                break;
            case SET_INFO_CODE_CHANNEL_NAME:
                result = mChannelManager.renameChannel(arg1, arg3);
                break;
            case SET_INFO_CODE_CHANNEL_REFRESH:
                result = mChannelManager.setChannelRefreshing(arg1, arg2);
                break;
            case SET_INFO_CODE_HEADLINE_ORDER:
                mHeadlineManager.setOrder(arg2);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }
    
    public boolean addTagMap(String tag, int headline_id) {
    	return mTagMapManager.addTagMap(tag, headline_id);
    }
    
    public boolean deleteTagMap(String tag, int headline_id) {
    	return mTagMapManager.deleteTagMap(tag, headline_id);
    }
    
    /*
     * @code GET_TAG_CODE               Get tags by headline_id
     * @code GET_KEYWORD_CODE           Get all keywords from database
     */
    public String[] getTagsOrKeywords(int code, int headline_id) {
        String[] strings = null;
        switch (code) {
            case GET_TAG_CODE:
                strings = mTagMapManager.getTagByHeadlineID(headline_id);
                break;
            case GET_KEYWORD_CODE:
                strings = mKeywordMapManager.getAllKeyword();
                break;
            default:
                HtcDebugger.Say_Eng("Get tag with invalid code");
        }
        return strings;
    }
    
    public boolean deleteKeywordMap(String keyword, int headline_id) {
    	return mKeywordMapManager.deleteKeywordMap(keyword, headline_id);
    }

	/**
	 * Reports 1 on connect only when the binder converts to a non-null interface, and 0 on
	 * disconnect. Unlike the other four connections, it registers no task callback.
	 */
	private ServiceConnection mInitConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			INIT_CONN = true;
			HtcDebugger.Say_Eng("Init service connected");
			mService = IRSSReaderService.Stub.asInterface(service);

			if (mService != null) {
				if (mInitCallback != null) {
					try {
						mInitCallback.onInitComplete(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			HtcDebugger.Say_Eng("Init service disconnected");
			INIT_CONN = false;
			if (mInitCallback != null) {
				try {
					mInitCallback.onInitComplete(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Registers mCallback_ROSE_AC when the connection comes up and unregisters it when it goes
	 * down. A registration failure is only logged, and mACCallback then receives no results from
	 * that connection.
	 */
	private ServiceConnection mACConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HtcDebugger.Say_Eng("AC service connected");
			AC_CONN = true;
			mService = IRSSReaderService.Stub.asInterface(service);

			if (mService != null) {
				if (mCallback_ROSE_AC != null) {
					try {
						mService.registerCallback(mCallback_ROSE_AC);
					} catch (Exception e) {
						Debugger.printError("register callback in WOR failed.");
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			AC_CONN = false;
			HtcDebugger.Say_Eng("Init service disconnected");
			// A failure to unregister is ignored because the connection is already gone.
			if (mService != null) {
				if (mCallback_ROSE_AC != null) {
					try {
						mService.unregisterCallback(mCallback_ROSE_AC);
					} catch (Exception e) {
					}
				}
			}
		}

	};

	/**
	 * Same pattern as mACConnection, for refresh tasks and mCallback_ROSE_RF.
	 */
	private ServiceConnection mRFConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HtcDebugger.Say_Eng("RF service connected");
			RF_CONN = true;
			mService = IRSSReaderService.Stub.asInterface(service);

			if (mService != null) {
				if (mCallback_ROSE_RF != null) {
					try {
						mService.registerCallback(mCallback_ROSE_RF);
					} catch (Exception e) {
						Debugger.printError("register callback in WOR failed.");
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			HtcDebugger.Say_Eng("RF service disconnected");
			RF_CONN = false;
			if (mService != null) {
				if (mCallback_ROSE_RF != null) {
					try {
						mService.unregisterCallback(mCallback_ROSE_RF);
					} catch (Exception e) {
					}
				}
			}
		}

	};

	/**
	 * Same pattern as mACConnection, for OPML tasks and mCallback_ROSE_OPML.
	 */
	private ServiceConnection mOPMLConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HtcDebugger.Say_Eng("OPML service connected");
			OPML_CONN = true;
			mService = IRSSReaderService.Stub.asInterface(service);

			if (mService != null) {
				if (mCallback_ROSE_OPML != null) {
					try {
						mService.registerCallback(mCallback_ROSE_OPML);
					} catch (Exception e) {
						Debugger.printError("register callback in WOR failed.");
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			OPML_CONN = false;
			HtcDebugger.Say_Eng("OPML service disconnected");
			if (mService != null) {
				if (mCallback_ROSE_OPML != null) {
					try {
						mService.unregisterCallback(mCallback_ROSE_OPML);
					} catch (Exception e) {
					}
				}
			}
		}

	};

	/**
	 * Same pattern as mACConnection, for search tasks and mCallback_ROSE_SF.
	 */
	private ServiceConnection mSFConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HtcDebugger.Say_Eng("SF service connected");
			SF_CONN = true;
			mService = IRSSReaderService.Stub.asInterface(service);

			if (mService != null) {
				if (mCallback_ROSE_SF != null) {
					try {
						mService.registerCallback(mCallback_ROSE_SF);
					} catch (Exception e) {
						Debugger.printError("register callback in WOR failed.");
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			SF_CONN = false;
			HtcDebugger.Say_Eng("SF service disconnected");
			if (mService != null) {
				if (mCallback_ROSE_SF != null) {
					try {
						mService.unregisterCallback(mCallback_ROSE_SF);
					} catch (Exception e) {
					}
				}
			}
		}
	};

	/**
	 * Forwards a result only when remove finds the id in ac_task_list, so each task reports at
	 * most once. Results for ids the list does not hold are logged and dropped.
	 */
	private IRSSReaderServiceCallback mCallback_ROSE_AC = new IRSSReaderServiceCallback.Stub() {

		@Override
		public void onResult(int task_id, int status, String message)
				throws RemoteException {
			if (ac_task_list.remove(new Integer(task_id))) {
				HtcDebugger.Say_Eng("task " + task_id + " is ac");
				mACCallback.onChannelReceive(task_id, status);
			} else {
				HtcDebugger.Say_Eng("task " + task_id + " is not ac");
			}
		}

        // Add-channel tasks ignore single search items; onAuthURL returns null here and in every
        // other stub.
        @Override
        public void onSearchRecvedOne(int task_id, String title, String link,
                String description) throws RemoteException {
        }

        @Override
        public Map onAuthURL(int task_id, String link) throws RemoteException {
            return null;
        }

	};

	private IRSSReaderServiceCallback mCallback_ROSE_RF = new IRSSReaderServiceCallback.Stub() {

		@Override
		public void onResult(int task_id, int status, String message)
				throws RemoteException {
			// Both refresh maps are cleared before the caller is told, so the same channel can be
			// refreshed again from inside onChannelRefresh.
			if (rf_task_list.remove(new Integer(task_id))) {
				HtcDebugger.Say_Eng("task " + task_id + " is rf");				
				Integer channelId = mRefreshChannelMap.remove(new Integer(task_id));
				if(channelId != null){
					mRefreshTaskMap.remove(channelId);		
				}
				mRFCallback.onChannelRefresh(task_id, status);
			} else {
				HtcDebugger.Say_Eng("task " + task_id + " is not rf");
			}
		}

        @Override
        public void onSearchRecvedOne(int task_id, String title, String link,
                String description) throws RemoteException {
        }

        @Override
        public Map onAuthURL(int task_id, String link) throws RemoteException {
            return null;
        }

	};

	private IRSSReaderServiceCallback mCallback_ROSE_OPML = new IRSSReaderServiceCallback.Stub() {

		@Override
		public void onResult(int task_id, int status, String message)
				throws RemoteException {
			// Import and export results are filtered by the shared opml_task_list and sent to
			// whichever caller last started an OPML task.
			if (opml_task_list.remove(new Integer(task_id))) {
				HtcDebugger.Say_Eng("task " + task_id + " is opml");
				mOPMLCallback.onOPMLResult(task_id, status);
			} else {
				HtcDebugger.Say_Eng("task " + task_id + " is not opml");
			}
		}

        @Override
        public void onSearchRecvedOne(int task_id, String title, String link,
                String description) throws RemoteException {
        }

        @Override
        public Map onAuthURL(int task_id, String link) throws RemoteException {
            return null;
        }

	};

	private IRSSReaderServiceCallback mCallback_ROSE_SF = new IRSSReaderServiceCallback.Stub() {

		@Override
		public void onResult(int task_id, int status, String message)
				throws RemoteException {
			// Removing the id here means that any onSearchRecvedOne arriving after the final
			// result for this task is dropped.
			if (sf_task_list.remove(new Integer(task_id))) {
				HtcDebugger.Say_Eng("task " + task_id + " is sf");
				mSFCallback.onSearchRecvedResult(task_id, status);
			} else {
				HtcDebugger.Say_Eng("task " + task_id + " is not sf");
			}
		}

		@Override
		public void onSearchRecvedOne(int task_id, String title, String link,
				String description) throws RemoteException {
			HtcDebugger.Say_Eng("onSearchRecvedOne, taskId = " + task_id);
			// This uses contains rather than remove because many found items share one task id and
			// only the final onResult may remove it; autoboxing makes the check compare by value.
			if(sf_task_list.contains(task_id)) {
				mSFCallback.onSearchRecvedOne(task_id, title, link, description);
			} else {
				HtcDebugger.Say_Eng("and why are you here?");
			}
		}

        @Override
        public Map onAuthURL(int task_id, String link) throws RemoteException {
            return null;
        }

	};

}

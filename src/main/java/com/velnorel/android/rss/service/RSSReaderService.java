/*
 * Runs the feed reader's background work and exposes it to bound clients through one shared
 * binder. On creation the service gives the periodic refresh controller a channel filter and a
 * start/finish listener. It then starts the pre-download polling thread and launches the update
 * check once per process. Client requests become controller tasks: imports, exports, searches and
 * add-by-URL go to one two-thread pool, and channel refreshes go to a second one. Each controller
 * reports through listeners that broadcast intents and call the registered remote callbacks, while
 * a static field holding the refreshing channel id is shared by background refreshes, manual
 * refreshes, cancellation and result delivery.
 */
package com.velnorel.android.rss.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.htc.HtcDebugger;
import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.notifications.HTCPhoneFoundErrorNotification;
import com.velnorel.android.rss.notifications.OverloadNotification;
import com.velnorel.android.rss.notifications.WifiErrorNotification;
import com.velnorel.android.rss.util.Authentication;
import com.velnorel.android.rss.util.StorageControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class RSSReaderService extends Service {
	/**
	 * Created lazily by the first bind; until then it is null, so background refresh events
	 * arriving before any bind reach no callbacks.
	 */
	private static RSSServiceBinder mBinder = null;
	private static PredownWaitter mPredownWaitter = null;
	/**
	 * Static, so the update thread is started only by the first service creation, even if the
	 * service is destroyed and created again in the same process.
	 */
	private static volatile boolean mIsUpdateChecked = false;
	/**
	 * Holds -1 when no channel is refreshing. It is set by background refresh starts and by manual
	 * refresh starts, and reset when that refresh finishes or is cancelled.
	 */
	private static volatile long mRefreshingChannel = -1;
	/**
	 * Worker count passed to each of the two pools below.
	 */
	private static final int THREAD_COUNT = 2;
	
	/**
	 * Runs the import, export, search and add-by-URL controllers; cancelTask asks this pool first.
	 */
	private static final ControllerThreadPool mThreadPool 
			= new ControllerThreadPool(THREAD_COUNT);
	
	/**
	 * Runs only manual channel refresh controllers; the channel filter scans this pool's executing
	 * tasks.
	 */
	private static final ControllerThreadPool mRefreshPool
			= new ControllerThreadPool(THREAD_COUNT);

	/**
	 * Reports periodic refreshes to clients with task id -1 and the channel id as the message
	 * text.
	 */
	private static CycleRefreshContorller.BackgroundRefreshListener mBackgroundRefreshListener 
			= new CycleRefreshContorller.BackgroundRefreshListener()  {
		
		@Override
		public void onStart(int channelId) {
			mRefreshingChannel = channelId;
			if(mBinder != null) {
				// Task id -1 is never put in the refresh map, so notifyResult skips the
				// task-result broadcast and only calls the remote callbacks.
				mBinder.notifyResult(-1, ResultWrapper.BACKREFRESH_START, channelId+"");
			}
		}
		
		@Override
		public void onFinish(int channelId) {
			mRefreshingChannel = -1;
			if(mBinder != null) {
				mBinder.notifyResult(-1, ResultWrapper.BACKREFRESH_FINISH, channelId+"");
			}
		}
	};
	
	/**
	 * Returns true when a ChannelRefreshController for the given channel is among the refresh
	 * pool's executing tasks; e.g. while a manual refresh of channel 7 runs there, filter(7) is
	 * true and filter(8) is false.
	 */
	private static final CycleRefreshContorller.ChannelFilter mChannelFilter 
			= new CycleRefreshContorller.ChannelFilter() {
		
		@Override
		public boolean filter(long channelId) {
			ArrayList<BaseController> executingTasks = mRefreshPool.getExecutingTasks();
			
			
			if(executingTasks != null && executingTasks.size() > 0) {
				for(int i = 0; i < executingTasks.size(); i ++) {
					BaseController controller = executingTasks.get(i);
					
					if(controller != null && controller instanceof ChannelRefreshController) {
						if( ((ChannelRefreshController)controller).getChannelID() == channelId ) {
							return true;
						}
					}
				}
			} else {
				// A null or empty task list means no manual refresh is running.
				return false;
			}
			return false;
		}
	};
	
	@Override
	public void onCreate() {
		Debugger.print("Service Create");
		
		super.onCreate();
		
		// Publishes the service as the context used by the pre-download thread and by the
		// broadcasts the binder sends.
		Constant.gAppContext = this;

		// The background work starts once: the periodic refresh, the pre-download waiter and the
		// update check.
		CycleRefreshContorller.setChannelFilter(mChannelFilter);
		CycleRefreshContorller.registerBackgroundRefreshListener(mBackgroundRefreshListener);
		// Started after the filter and listener are set, so the first cycle already uses both.
		CycleRefreshContorller.startCycleRefresh(this);
		// Reuses the current waiter unless it has stopped, since a finished Thread cannot be
		// started again; start then re-arms it.
		mPredownWaitter = PredownWaitter.createPredownWaitter();
		mPredownWaitter.start();
		if (!mIsUpdateChecked) {
			mIsUpdateChecked = true;
			Updater.startUpdateThread(this);
		}
	}
	
	@Override
	public void onDestroy() {
		Debugger.print("Service Destory");
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The binder is static, so every later bind, including binds to a later service instance
		// in the same process, gets this first binder and the context it was built with.
		if(mBinder == null) {
			mBinder = new RSSServiceBinder(this);
		}
		return mBinder;
	}
	
	/**
	 * Polling thread that runs a pre-download when the configuration asks for one, but only if the
	 * Wi-Fi-only setting is met and the cache is not overloaded; otherwise it shows a
	 * notification.
	 */
	private static class PredownWaitter extends Thread {
		private static final long DETECT_DELAY = 5 * 1000;
		/**
		 * Created eagerly; createPredownWaitter replaces it once isRunning reports it stopped.
		 */
		private static PredownWaitter mInstance = new PredownWaitter();
		
		private boolean mIsCancelled = false;
		private boolean mIsRunning = true;
		private boolean mIsWaitting = false;
		/**
		 * Captures shouldStartPredownloadNow at start time; the next loop pass then runs a
		 * pre-download even if a fresh check would say no, and clears the flag.
		 */
		private boolean mNeedForceStart = false;
		
		private PredownWaitter() {
			super("PredownWaitter");
		}
		
		/**
		 * Class-level synchronization makes concurrent callers receive the same instance.
		 */
		public static synchronized PredownWaitter createPredownWaitter() {
			if(mInstance == null || mInstance.isRunning() == false) {
				mInstance = new PredownWaitter();
			}
			return mInstance;
		}
	
		/**
		 * Also stops a running pre-download; the loop itself ends after its current wait, up to
		 * DETECT_DELAY later.
		 */
		public void cancel() {
			mIsCancelled = true;
			Predownloader.stopProdown();
		}
		
		/**
		 * Wakes the waiting loop with notifyAll before answering. A cancelled thread counts as
		 * stopped while it is parked in its wait: cancelled and waiting gives false, cancelled but
		 * still pre-downloading gives true.
		 */
		public synchronized boolean isRunning() {
			notifyAll();
			if(mIsRunning == false) {
				return false;
			} else if(mIsCancelled && mIsWaitting) {
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		public synchronized void start() {
			mNeedForceStart = Configer.shouldStartPredownloadNow();
			this.mIsCancelled = false;
			if(isAlive() == false) {
				try {
					super.start();
				} catch (Exception e) {
					Debugger.print(e);
				}
			}
			// Set after super.start so isRunning reports true even before run() begins.
			mIsRunning = true;
		}
		
		@Override
		public void run() {
			// Each pass may run a pre-download, blocking until it completes, and then sleeps up to
			// DETECT_DELAY (5 s) or until isRunning wakes it.
			while(mIsCancelled == false ) {
				
				if(mIsCancelled == false && (mNeedForceStart || Configer.shouldStartPredownloadNow()) ) {
					this.mNeedForceStart = false;
					// With Wi-Fi-only set and no Wi-Fi, this pass is skipped with a notification,
					// and the next pass checks again.
					if(Configer.isPreDownloadWifiOnly() 
							&& !Authentication.isWifiConnected(Constant.gAppContext) ) { //by wifi
						WifiErrorNotification.showNotify(Constant.gAppContext);
						Debugger.print("Ignored by wifi.");
					} else if(StorageControl.hasCacheOverload()) {
						//by sd card overload
						OverloadNotification.showNotify(Constant.gAppContext);
						Debugger.print("Ignored by sd card overload.");
					} else {
						Predownloader.startPredown(Constant.gAppContext);
						Predownloader.waitForComplete();						
						Debugger.print("Predown Complete.");
					}
				} 
				
				// mIsWaitting is true only while parked here, and isRunning reads it under the
				// same lock.
				synchronized (this) {
					mIsWaitting = true;
					try {
						// An interrupt only ends the wait early; the loop then re-checks the
						// cancel flag.
						wait(DETECT_DELAY);
					} catch (InterruptedException e) {
						
					}
					mIsWaitting = false;
				}
				
			}
			// Lets createPredownWaitter build a fresh thread on the next service creation.
			mIsRunning = false;
		}
		
	}
	
	/**
	 * Each start method builds a controller, wires its listeners to fan events out to registered
	 * remote callbacks, and returns the pool's task id.
	 */
	private static class RSSServiceBinder extends IRSSReaderService.Stub {
		final RemoteCallbackList<IRSSReaderServiceCallback> mCallbacks
				= new RemoteCallbackList<IRSSReaderServiceCallback>();
		
		private final Context mContext;
		/**
		 * Maps refresh task ids to channel ids from startRefreshChannel until the result arrives
		 * or the task is cancelled; no other task kind is entered.
		 */
		private ConcurrentHashMap<Integer, Integer> mRefreshChannelMap;
		
		public RSSServiceBinder(Context context) {
			mContext = context;

			mRefreshChannelMap = new ConcurrentHashMap<Integer, Integer>();
		}
		
		/**
		 * Tries the general pool first. Otherwise it treats the id as a refresh task: it removes
		 * the map entry, clears the shared refreshing id if it matches, and broadcasts an
		 * ERROR_CANCELED result, then returns the refresh pool's answer.
		 */
		@Override
		public boolean cancelTask(int taskId) throws RemoteException {
			//search threadpoll
			if(mThreadPool.cancelTask(taskId)) {
				return true;
			} else {
				// The cancelled broadcast is sent whenever the id was in the map, before the
				// refresh pool's own answer is known.
				Integer channelId = mRefreshChannelMap.remove(taskId);
				if(channelId != null) {
					if(mRefreshingChannel == channelId.intValue()) {
						mRefreshingChannel = -1;
					}
					Intent intent = new Intent("com.htc.news.INTENT_TASK_RESULT");
					intent.putExtra("taskId", taskId);
					intent.putExtra("channelId", channelId.intValue());
					intent.putExtra("resultId", ResultWrapper.ERROR_CANCELED);
					Constant.gAppContext.sendBroadcast(intent);
				}
				return mRefreshPool.cancelTask(taskId);
			}
		}
//****import export****/
		@Override
		public int startExportOPML(String path, int[] channels) throws RemoteException {
			BaseController controller = createExportOPMLController(path, channels);
			
			int taskId = mThreadPool.startTask(controller);
			
			return taskId;
		}
		@Override
		public int startImportOPML(int categoryId, String filepath) throws RemoteException {
			BaseController controller = createImportOPMLController(categoryId, filepath);
			int taskId = mThreadPool.startTask(controller);
			
			return taskId;
		}
//*********************/	
//******search and refresh**/
		@Override
		public int startSearchChannelOnline(String keyword, int type) throws RemoteException {
			BaseController controller = createSearchOnlineController(keyword, type);
			
			int taskId = mThreadPool.startTask(controller);
			
			return taskId ;
		}
		

		@Override
		public int startAddChannelByUrl(int categoryId, String rssURL) throws RemoteException {
			BaseController controller = createAddChannelByUrlController(categoryId, rssURL);
			
			int taskId = -1;
			taskId = mThreadPool.startTask(controller);
			
			return taskId;
		}
		
		@Override
		public int startRefreshChannel(int channelId) throws RemoteException {
			BaseController controller = createChannelRefreshController(channelId);
			
			int taskId = -1;
			taskId = mRefreshPool.startTask(controller);
			
			// A task id of -1 means the pool started nothing, so no map entry is made.
			if(taskId != -1) {
				mRefreshChannelMap.put(taskId, channelId);
			}
			
			return taskId;
		}
//******utils*****************/

		@Override
		public long getBackRefreshingChannelId() throws RemoteException {

			return mRefreshingChannel;
		}
		@Override
		public void registerCallback(IRSSReaderServiceCallback cb) throws RemoteException {
			// Any registered callback whose class equals cb's class is unregistered first, then cb
			// is added, which leaves at most one callback per implementing class.
			if(cb != null) {
				synchronized(mCallbacks) {
					// Walks the snapshot taken by beginBroadcast, so unregistering during the loop
					// does not disturb the indices.
					for(int i = mCallbacks.beginBroadcast(); i > 0; i --) {
						IRSSReaderServiceCallback callback = mCallbacks.getBroadcastItem(i - 1);
						if(callback != null && callback.getClass().equals(cb.getClass())) {
							mCallbacks.unregister(callback);
						}
					}
					// beginBroadcast and finishBroadcast must pair before another broadcast
					// session can begin.
					mCallbacks.finishBroadcast();
				}
				if(cb != null) {
					mCallbacks.register(cb);
				}
			}
		}

		@Override
		public void unregisterCallback(IRSSReaderServiceCallback cb) throws RemoteException {
			if(cb != null) {
				mCallbacks.unregister(cb);
			}
		}
		
		private ExportOPMLController createExportOPMLController(String path, int[] channels) {
			ExportOPMLController controller = new ExportOPMLController(mContext, path, channels);
			
			controller.setOnResultListener(createOnResultListener());
			
			return controller;
		}
		
		private ImportOPMLController createImportOPMLController(int categoryid, String filepath) {
			ImportOPMLController controller = new ImportOPMLController(mContext, categoryid, filepath);
			
			controller.setOnResultListener(createOnResultListener());
			
			return controller;
		}
		
		private SearchOnlineController createSearchOnlineController(String keyword, int type) {
			SearchOnlineController controller 
					= new SearchOnlineController(mContext, keyword, type);
			
			controller.setOnReceivedChannelListener(createOnReceivedChannelListener());
			controller.setOnResultListener(createOnResultListener());
			
			return controller;
		}
		
		private AddChannelByUrlController createAddChannelByUrlController(int categoryId, String siteUrl) {
			AddChannelByUrlController controller 
					= new AddChannelByUrlController(mContext, categoryId, siteUrl);
			
			controller.setOnNeedAuthListener(createOnNeedAuthListener());
			controller.setOnResultListener(createOnResultListener());
			
			return controller;
		}
		
		private ChannelRefreshController createChannelRefreshController(int channelID) {
			ChannelRefreshController controller = new ChannelRefreshController(mContext, channelID);
			
			controller.setOnHeadlineReceivedListener(createOnHeadlineReceivedListener());
			controller.setOnNeedAuthListener(createOnNeedAuthListener());
			controller.setOnResultListener(createOnResultListener());
			// Marks the channel as refreshing once the controller starts work and broadcasts a
			// refresh-start intent carrying the channel id as a long.
			controller.setOnRefreshStartListener(new ChannelRefreshController.OnRefreshStartListener() {
				
				@Override
				public void onRefreshStart(long channelId) {
					mRefreshingChannel = channelId;
					Intent intentStart = new Intent("com.htc.news.INTENT_REFRESH_START");
					intentStart.putExtra("channelId", channelId);
					Constant.gAppContext.sendBroadcast(intentStart);
				}
			});
			
			return controller;
		}

		/**
		 * Delivers every task result. For refresh tasks it removes the map entry, clears the
		 * shared refreshing id if it matches, and broadcasts a task-result intent. It then calls
		 * onResult on each callback, logging and skipping any whose remote call fails.
		 */
		public void notifyResult(int taskId, int result, String message) {
			HtcDebugger.Say_Eng("notifyResult, send a intent out");
			Integer channelId = mRefreshChannelMap.remove(taskId);
			if(channelId != null) {
				if(mRefreshingChannel == channelId.intValue()) {
					mRefreshingChannel = -1;
				}
				Intent intent = new Intent("com.htc.news.INTENT_TASK_RESULT");
				intent.putExtra("taskId", taskId);
				intent.putExtra("channelId", channelId.intValue());
				intent.putExtra("resultId", result);
				
				Constant.gAppContext.sendBroadcast(intent);
			}
			if(mCallbacks != null) {
				// Synchronizing keeps broadcast sessions from different threads from overlapping.
				synchronized(mCallbacks) {
					int count = mCallbacks.beginBroadcast();
					HtcDebugger.Say_Eng("nofityResult, callback count = " + count);
					for(int i = 0; i < count; i ++) {
						IRSSReaderServiceCallback callback = mCallbacks.getBroadcastItem(i);
						if(callback != null) {
							try {
								HtcDebugger.Say_Eng("i = " + i + " taskId = " + taskId);
								callback.onResult(taskId, result, message);
							} catch (RemoteException e) {
								Debugger.print(e);
							}
						}
					}
					mCallbacks.finishBroadcast();
				}
			}
		}
		
		
		/**
		 * Asks callbacks in order and returns the first HashMap any of them gives; remote errors
		 * are ignored, a non-HashMap answer is skipped, and null means none supplied one. Both
		 * return paths end the broadcast session first.
		 */
		private AbstractChannelOnlineContorller.OnNeedAuthListener createOnNeedAuthListener() {
			return new AbstractChannelOnlineContorller.OnNeedAuthListener() {
				
				@Override
				public HashMap<String, String> onAuth(int taskId, String siteUrl) {
					if(mCallbacks != null) {
						synchronized(mCallbacks) {
							int count = mCallbacks.beginBroadcast();
							Map<String, String> authInfo = null;
						
							for(int i = 0; i < count; i ++) {
								IRSSReaderServiceCallback callback = mCallbacks.getBroadcastItem(i);
								if(callback != null) {
									// Reset for each callback so a failed call cannot reuse an
									// earlier answer.
									authInfo = null;
									try {
										authInfo = callback.onAuthURL(taskId, siteUrl);
									} catch (RemoteException e) {
									
									}
								}
								if(authInfo != null && authInfo instanceof HashMap) {
									mCallbacks.finishBroadcast();
									return (HashMap<String, String>) authInfo;
								}
							}
							mCallbacks.finishBroadcast();
						}
					}
					return null;
				}
			};
		}
		
		/**
		 * Each controller gets its own listener, and all of them forward to notifyResult.
		 */
		private ResultWrapper.OnResultListener createOnResultListener() {
			return new ResultWrapper.OnResultListener() {

				@Override
				public void onResult(int taskId, int result, String message) {
					notifyResult(taskId, result, message);
				}
			};
		}
		
		/**
		 * Forwards each channel found by a search to every callback as it arrives, tagged with its
		 * task id.
		 */
		private SearchOnlineController.OnReceivedChannelListener createOnReceivedChannelListener() {
			return new SearchOnlineController.OnReceivedChannelListener() {

				@Override
				public void OnReceived(int taskId, String channelName,
						String site, String description) {
					if(mCallbacks != null) {
						synchronized (mCallbacks) {
							int count = mCallbacks.beginBroadcast();
							HtcDebugger.Say_Eng("OnReceivedChannelListner, callback count = " + count);
							for(int i = 0; i < count; i ++) {
								IRSSReaderServiceCallback callback = mCallbacks.getBroadcastItem(i);
								if(callback != null) {
									try {
										HtcDebugger.Say_Eng("callback i = " + i + " taskId = " + taskId);
										callback.onSearchRecvedOne(taskId, channelName, site, description);
									} catch (RemoteException e) {
										Debugger.print(e);
									}
								}
							}
							mCallbacks.finishBroadcast();
						}
					}
				}
			};
		}
	
		/**
		 * Broadcasts each received headline's fields as extras under the action named by
		 * R.string.intent_filter; the geo extra is added only when the headline has a geo item.
		 */
		private ChannelRefreshController.OnHeadlineReceivedListener createOnHeadlineReceivedListener() {
			return new ChannelRefreshController.OnHeadlineReceivedListener() {
				
				@Override
				public void onHeadlineReceived(Headline headline) {
					Intent intent = new Intent(mContext.getString(R.string.intent_filter));
					
					intent.putExtra("headline_description", headline.getDescription());
					intent.putExtra("headline_name", headline.getTitle());
					intent.putExtra("headline_url", headline.getHeadlineURL());
					intent.putExtra("author", headline.getAuthor());
					intent.putExtra("updatetime", headline.getUpdateTime());
					intent.putExtra("enclosure_url", headline.getEnclosure_url());
					intent.putExtra("enclosure_length", headline.getEnclosure_length());
					intent.putExtra("enclosure_type", headline.getEnclosure_type());
					if(headline.getGeoItem() != null) {
						intent.putExtra("geoinfo", headline.getGeoItem().toString());
					}
					mContext.sendBroadcast(intent);
				}
			};
		}
	}
	
	/**
	 * Stops any running pre-download and removes the phone-error, overload and Wi-Fi
	 * notifications.
	 */
	private static void clearNotifications(Context context) {
		Predownloader.stopProdown();
		HTCPhoneFoundErrorNotification.cancelNotify(context);
		OverloadNotification.cancelNotify(context);
		WifiErrorNotification.cancelNotify(context);
	}
}

/*
 * Bound Android service that hands one shared IROSEImpl to clients binding with the matching
 * action, and downloads headline images in the background. On creation it builds a two-thread pool
 * and starts a thread that queries the channel table through a content provider and queues one
 * HeadlineImageRunnable per channel id. The pool sits in a static field that other code reaches
 * through getImageDownloadExecutor; onDestroy shuts it down and clears it, after which that getter
 * returns null.
 */
package com.htc.wrapper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.htc.patch.HeadlineImageRunnable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NewsService extends Service {

    public static final String LOG_TAG = "NewsService";
    /**
     * Static, and not cleared in onDestroy, so a binder created by one service instance is reused
     * by later binds even after the service is re-created, and keeps that first instance's
     * Context.
     */
    private static IROSEImpl iroseimpl = null;
    
    private static ThreadPoolExecutor mImageDownloadThreadPool = null;
    
    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();
        // Two fixed threads with an unbounded queue: every channel's task is accepted and at most
        // two run at once.
        mImageDownloadThreadPool = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        new ImageDownloadThread(this).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
    	Log.d(LOG_TAG, "onBind...............");
        // Any other action yields null, so the client receives no binder.
        if ("com.htc.wrapper.newsservice".equals(intent.getAction())) {
        	Log.d(LOG_TAG, "onBind");
    		
        	if(iroseimpl == null){
        		Log.d(LOG_TAG, "new IROSEImpl");
        		iroseimpl = new IROSEImpl(this);        		
    		}else{
    			Log.d(LOG_TAG, "static IROSEImpl existed");
    		}
        	
        	return iroseimpl;
        }
        Log.d(LOG_TAG, IROSE.class.getName() + " != " + intent.getAction());
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        
    }
    
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
    	super.onDestroy();
        if (mImageDownloadThreadPool != null) {
            mImageDownloadThreadPool.shutdownNow();
        }
        mImageDownloadThreadPool = null;
    }
    
    public static ThreadPoolExecutor getImageDownloadExecutor() {
        return mImageDownloadThreadPool;
    }

    class ImageDownloadThread extends Thread {
        
        Context mContext = null;
        Uri CHANNEL_URI = Uri.parse("content://com.velnorel.provider.AndroidRSSReader.database/channel");

        public ImageDownloadThread(Context cntext) {
            mContext = cntext;
        }
        
        @Override
        public void run() {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(CHANNEL_URI, new String[]{"_id"}, null, null, null);
                while (cursor.moveToNext()) {
                    // Checked on each row because onDestroy may clear the pool while this thread
                    // is still iterating.
                    if (mImageDownloadThreadPool != null) {
                        mImageDownloadThreadPool.execute(new HeadlineImageRunnable(mContext,cursor.getInt(0)));
                    }
                }
                return;
            } catch (Exception e) {
                // A null cursor from the query also lands here, through the exception thrown by
                // moveToNext.
                Log.e(LOG_TAG, "fail to query database", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

}

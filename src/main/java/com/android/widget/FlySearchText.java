/*
 * An EditText that passes each text change to a search listener on a background thread and merges
 * changes that arrive while a search is running. The text watcher queues the changed text and
 * starts a SearchThread when none is searching. That thread calls the listener and pauses for the
 * delay. It then takes the next pending request and drops any others, and stops once the queue is
 * empty. mRequestLock is shared between the UI thread and the search thread. It orders the
 * hand-off so every queued request is either taken by the running thread or starts a new one.
 */
package com.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.ThreadUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class FlySearchText extends EditText{
	
	//attrs:
	private String ATTR_NAME_DELAYTIME = "delaytime";
	
	
	
	//var:
	private int mDelayTime = 0;				//搜索延时时间
	private SearchThread mSearchThread = null;
	
	//objects:
	private OnSearchListener mOnSearchListener = null;
	private OnSearchStateChangedListener mOnSearchStateChangedListener = null;
	/**
	 * Each take replaces this with a fresh queue, so it holds only the requests queued since the
	 * last take.
	 */
	private LinkedBlockingQueue<Editable> mSearchQueue = new LinkedBlockingQueue<Editable>();
	/**
	 * Reentrant because putSearchRequest and getSearchRequest lock again while their callers
	 * already hold it.
	 */
	private ReentrantLock mRequestLock = new ReentrantLock();
	
	//interfaces&classes
	public interface OnSearchListener{
		/**
		 * Called on the search thread, not the UI thread.
		 */
		public void onSearch(Editable text);
	}
	
	public interface OnSearchStateChangedListener{
		/**
		 * Called on the search thread: true when it starts, false when it finds no more requests.
		 */
		public void onChanged(boolean open);
	}
	
	private TextWatcher mTextWatcher = new TextWatcher(){
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// With no listener the change is only logged and never queued, so edits made before
			// setOnSearchListener are not searched later.
			if(mOnSearchListener == null){
				Debugger.print("search ignored:" + s.toString());
			}else{
				mRequestLock.lock();
				try{
					putSearchRequest(s);
					if(mSearchThread == null || !mSearchThread.isSearching()){
						// The thread keeps the listener it was given, so a later
						// setOnSearchListener affects only the next thread.
						mSearchThread = new SearchThread(mOnSearchListener);
						mSearchThread.start();
					}
				}finally{
					mRequestLock.unlock();
				}
			}
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	};
	
	
	
	private class SearchThread extends Thread{
		
		// True from construction, so a change that arrives before run starts starts no second thread.
		private volatile boolean mIsSearching = true;
		private OnSearchListener mListener = null;
		
		public SearchThread(OnSearchListener listener){
			super("FlySearch_SearchThread");
			mListener = listener;
		}
		
		public void run(){
			mIsSearching = true;
			if(mOnSearchStateChangedListener != null){
				mOnSearchStateChangedListener.onChanged(true);
			}
			Editable request = getSearchRequest();
			while(request != null){
				// Example: three changes queued during this search make the next take return one
				// of them and discard the other two, so they cause just one more search.
				mListener.onSearch(request);
				if(mDelayTime > 0){
					ThreadUtil.sleepWithOutException(mDelayTime);
				}
				mRequestLock.lock();
				try{
					request = getSearchRequest();
					// Cleared under the request lock, so a request queued after the last one taken
					// finds no searching thread and starts a new one.
					mIsSearching = request != null;
				}finally{
					mRequestLock.unlock();
				}
			}
			// Also covers a first take that returns null, where the loop body never ran.
			mIsSearching = false;
			if(mOnSearchStateChangedListener != null){
				mOnSearchStateChangedListener.onChanged(false);
			}
		}
		
		public boolean isSearching(){
			return mIsSearching;
		}
	}
	
	
	
	//construct:
	public FlySearchText(Context context) {
		super(context);
		initial(0);
	}
	
	public FlySearchText(Context context, AttributeSet attrs){
		super(context, attrs);
		// attrs is dereferenced directly here.
		initial(attrs.getAttributeIntValue(null, ATTR_NAME_DELAYTIME, 0));
	}
	
	public FlySearchText(Context context, AttributeSet attrs,int style){
		super(context, attrs, style);
		initial(attrs.getAttributeIntValue(null, ATTR_NAME_DELAYTIME, 0));
	}
	
	//interface:
	public void setOnSearchListener(OnSearchListener listener){
		mOnSearchListener = listener;
	}
	
	public void setOnSearchStateChangedListener(OnSearchStateChangedListener listener){
		mOnSearchStateChangedListener = listener;
	}
	
	public int getDelayTime(){
		return mDelayTime;
	}
	
	public void setDelayTime(int delayTime){
		mDelayTime = delayTime;
	}
	
	/**
	 * False until a first change has started a thread.
	 */
	public boolean isSearching(){
		if(mSearchThread != null){
			return mSearchThread.isSearching();
		}
		return false;
	}
	
	/**
	 * setText also notifies the watcher registered in initial, and the direct call below queues
	 * the current text once more.
	 */
	public void search(CharSequence text){
		setText(text);
		if(mTextWatcher != null){
			mTextWatcher.afterTextChanged(getText());
		}
	}
	
	//private:
	private void initial(int delaytime){
		mDelayTime = delaytime;
		addTextChangedListener(mTextWatcher);
	}
	
	/**
	 * Returns the head of the queue, or null when it is empty, and discards every other pending
	 * request. An exception is logged and yields null, which ends the search loop.
	 */
	private Editable getSearchRequest(){
		mRequestLock.lock();
		try{
			Editable request = mSearchQueue.poll();
			mSearchQueue.clear();
			mSearchQueue = new LinkedBlockingQueue<Editable>();
			return request;
		}catch(Exception e){
			Debugger.print(e);
		}finally{
			mRequestLock.unlock();
		}
		return null;
	}
	
	/**
	 * put on this unbounded queue does not wait; a failure is only logged and the change is lost.
	 */
	private void putSearchRequest(Editable request){
		mRequestLock.lock();
		try{
			mSearchQueue.put(request);
		}catch(Exception e){
			Debugger.print("put search request failed.");
		}finally{
			mRequestLock.unlock();
		}
	}
}

/*
 * Supplies display texts (title, description, date) for headlines by id, with the database reads
 * done on one low-priority background thread. Ids are queued in a shared BlockMap, either in bulk
 * by updateOnBackgroundThread or one at a time by getHeadlineInfo, which then waits on bolckGet.
 * The first request starts the getter thread. That thread takes ids with bolckTake and calls
 * generalHeadlineInfo, which reads the headline, formats it and puts a HeadlineInfo back into the
 * same map. removeHeadlineInfo drops a cached entry so the next request reads the database again.
 */
package com.velnorel.android.rss.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.android.util.TextUtil;
import com.android.util.blockcollections.BlockMap;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.HtmlUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class HeadlineInfoProvider {
	
	/**
	 * Pattern for dates that are neither today nor yesterday: four-digit year, month and day
	 * joined by hyphens.
	 */
	private static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Texts for one headline; generalHeadlineInfo replaces all three placeholder defaults before
	 * the info is put into the map.
	 */
	public static class HeadlineInfo {
		public CharSequence title = "Title";
		public CharSequence des = "Description";
		public CharSequence date = "Date";
	}
	
	/**
	 * Makes the text it covers fully transparent. Setting alpha changes no metrics, so the covered
	 * characters still take their width and act as visible gaps.
	 */
	private static class InvisibleSpan extends MetricAffectingSpan{

		/** Default constructor
		 */
		public InvisibleSpan() {
		}
		
		/**
		 * Applied in both measuring and drawing so the paint is transparent on each pass.
		 */
		@Override
		public void updateMeasureState(TextPaint p) {
			apply(p);
		}
		
		@Override
		public void updateDrawState(TextPaint tp) {
			apply(tp);
		}

		/**
		 * Only the alpha channel is changed; colour, size and typeface stay as they are.
		 */
		private void apply(TextPaint paint){
			paint.setAlpha(0);
		}
	}
	
	/**
	 * Shared with the getter thread, which fills it; buffSize from the constructor is passed as
	 * its capacity argument.
	 */
	private final BlockMap<Long, HeadlineInfo> mBlockMap;
	private final HeadlineManager mHeadlineManager;
	/**
	 * Set at most once, under the lock on this, so a provider never starts more than one getter
	 * thread.
	 */
	private HeadlineInfoGetterThread mThread = null;
	
	public HeadlineInfoProvider(Context context, int buffSize){
		this.mHeadlineManager = new HeadlineManager(context);
		this.mBlockMap = new BlockMap<Long, HeadlineInfo>(new HashMap<Long, HeadlineInfo>(), buffSize);
	}
	
	/**
	 * Queues every id and returns at once without waiting for any result. A null or empty array
	 * does nothing and starts no thread.
	 */
	public void updateOnBackgroundThread(final int[] iterator){
		if(iterator != null && iterator.length > 0){
			for(int i=0; i<iterator.length; i++){
				// Each int id is widened to a Long key, the same key type getHeadlineInfo uses.
				mBlockMap.putRequest(Long.valueOf(iterator[i]));
			}
			
			// The check and the start share one lock, so two callers racing here still start a
			// single thread.
			synchronized (this) {
				if(mThread == null){
					mThread = new HeadlineInfoGetterThread(this.mHeadlineManager, this.mBlockMap);
					mThread.start();	
				}
			}		
		}
	}
	
	/**
	 * Returns a cached entry when the id is present. Otherwise it queues the id, makes sure the
	 * getter thread runs, and waits for that thread to put the entry.
	 */
	public HeadlineInfo getHeadlineInfo(final long headlineId){
		Debugger.print("outter get headline: "+headlineId);
		HeadlineInfo ret = null;
		if(mBlockMap.containsKey(Long.valueOf(headlineId))){
			ret = mBlockMap.get(Long.valueOf(headlineId));
		}else{
			mBlockMap.putRequest(Long.valueOf(headlineId));
			
			synchronized (this) {
				if(mThread == null){
					mThread = new HeadlineInfoGetterThread(this.mHeadlineManager, this.mBlockMap);
					mThread.start();	
				}
			}
			
			// The getter thread puts an entry even for a missing headline, so this wait ends for
			// any id the thread takes.
			ret = mBlockMap.bolckGet(Long.valueOf(headlineId));        //will block while headline not get and putted
		}
		
		return ret;
	}
	
	/**
	 * True only when a non-null value was stored for the id.
	 */
	public boolean removeHeadlineInfo(final long headlineId){
		return mBlockMap.remove(Long.valueOf(headlineId)) != null;
	}
	
	/**
	 * Runs on the getter thread. Ids that already hold a non-null value are skipped. If the
	 * database has no such headline, an info with empty texts is put for that id.
	 */
	private static void generalHeadlineInfo(HeadlineManager headlineManager, final BlockMap<Long, HeadlineInfo> map, final long headlineId){
		// A key that is present but holds null counts as not yet loaded, so it is read here.
		if(map.containsKey(Long.valueOf(headlineId)) && map.get(Long.valueOf(headlineId)) != null) return;
		
		Debugger.print("get headline: "+headlineId);
		// The cast keeps only the low 32 bits of the id; ids queued by updateOnBackgroundThread
		// start as ints and survive unchanged.
		Headline headline = headlineManager.getHeadline((int)headlineId);
		if (headline != null) {
			HeadlineInfo hli = new HeadlineInfo();
      	    hli.title = HeadlineInfoProvider.formatHeadlineTitle(HtmlUtil.removeHtmlStyle(headline.getTitle()));
        	hli.des = HtmlUtil.removeHtmlStyle(headline.getDescription());
        	hli.date = HeadlineInfoProvider.getDateStyle(headline.getUpdateTime());
        	map.put(Long.valueOf(headlineId), hli);
		} else {
			// A headline that is gone gets empty texts, so a caller waiting in bolckGet returns.
			HeadlineInfo hli = new HeadlineInfo();
			hli.title = hli.des = hli.date = "";
			map.put(Long.valueOf(headlineId), hli);
		}
	}
	
	/**
	 * ASCII titles come back as the same String. Other titles have each space replaced by '-', and
	 * every '-' is drawn invisible, including ones already in the title. Example: "é x" becomes
	 * "é-x", with the '-' at index 1 spanned.
	 */
	private static CharSequence formatHeadlineTitle(String title){
		CharSequence ret = title;
		// title == null is guarded only inside this branch.
		if(!TextUtil.isASCII(title)){
			title = title != null ? title : "";
    		
    		//spaces become '-', and every '-' is drawn invisible
    		title = title.replace(' ', '-');
    		
    		SpannableStringBuilder spann = new SpannableStringBuilder(title);
    		// Walks each '-' in turn, searching again from one past the last hit, so consecutive
    		// dashes each get their own span.
    		int index = title.indexOf('-');
    		while(index >= 0){
    			// Spans one character; EXCLUSIVE_EXCLUSIVE keeps text later inserted at either
    			// edge out of the span.
    			spann.setSpan(new InvisibleSpan(), index, index+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			index = title.indexOf('-', index+1);
    		}
    		
    		ret = spann;
		}
		
		
		return ret;
	}
	
	/**
	 * Returns "Today", "Yesterday" or a yyyy-MM-dd string for a millisecond time, comparing
	 * calendar fields in the default time zone.
	 */
	private static String getDateStyle(long time){
		Calendar updateCa = Calendar.getInstance();
        updateCa.setTimeInMillis(time);
		Calendar currenCa = Calendar.getInstance();
		currenCa.setTimeInMillis(System.currentTimeMillis());
		
		//compare time
		String upDate = "";
		// Today and Yesterday are only chosen when the update falls in the current year and month.
		if(updateCa.get(Calendar.YEAR) == currenCa.get(Calendar.YEAR) && updateCa.get(Calendar.MONTH) == currenCa.get(Calendar.MONTH)){
			if(updateCa.get(Calendar.DAY_OF_MONTH) == currenCa.get(Calendar.DAY_OF_MONTH)){
				upDate = "Today";
			}
			else if (updateCa.get(Calendar.DAY_OF_MONTH) < currenCa.get(Calendar.DAY_OF_MONTH)){
				// Moves the update one day ahead. Example: updated on the 14th and today is the
				// 15th gives 14 + 1 = 15, a match, so "Yesterday".
				updateCa.set(Calendar.DAY_OF_MONTH, updateCa.get(Calendar.DAY_OF_MONTH) + 1);
				if (updateCa.get(Calendar.DAY_OF_MONTH) == currenCa.get(Calendar.DAY_OF_MONTH)){
					upDate = "Yesterday";
				}else{
					// Two or more days earlier in the same month.
					Date updateDate = new Date(time);
					upDate = mDateFormatter.format(updateDate);
				}
			}
		}else{
			// Any other year or month gets the formatted date.
			Date updateDate = new Date(time);
			upDate = mDateFormatter.format(updateDate);
		}
			
		return upDate;
	}
	
	/**
	 * The single worker that loads headlines queued in the shared map; MIN_PRIORITY keeps it
	 * behind the UI thread.
	 */
	private static class HeadlineInfoGetterThread extends Thread {
		private final BlockMap<Long, HeadlineInfo> mRequestMap;
		private final HeadlineManager mHeadlineManager;
		
		public HeadlineInfoGetterThread(HeadlineManager headlineManager, BlockMap<Long, HeadlineInfo> requestMap){
			super("headline info getter");
			this.mRequestMap = requestMap;
			this.mHeadlineManager = headlineManager;
			this.setPriority(Thread.MIN_PRIORITY);
		}
		
		@Override
		public void run(){
			Debugger.print("headline info getter start!");
			// mRequestMap is final and set in the constructor, so once it is non-null the loop
			// keeps taking ids for the life of the thread.
			while(this.mRequestMap != null){
				// A null id is skipped and the loop waits again.
				Long currenHeadlineId = this.mRequestMap.bolckTake();
				if(currenHeadlineId != null){
					generalHeadlineInfo(this.mHeadlineManager, this.mRequestMap, currenHeadlineId.longValue());	
				}					
			}
			Debugger.print("headline info getter end!");
		}
	}
	
}

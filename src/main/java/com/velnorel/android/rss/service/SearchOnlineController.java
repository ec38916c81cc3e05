/*
 * Searches online for feeds that match a keyword, passes each channel found to a listener, then
 * reports an overall result through notifyResult. mType picks the source. Type 0 asks an XML-RPC
 * feed directory for matching feed IDs and fetches each feed's details on a small thread pool.
 * Type 1 parses an RSS list of search results. Type 2 builds one news-search feed URL from the
 * keyword without any request. onWorking does nothing unless a listener is set first, and the
 * search loops check isCanceled so a cancel stops further reports.
 */
package com.velnorel.android.rss.service;

import android.content.Context;

import com.android.util.LiveSearch;
import com.android.util.ParseConstant;
import com.android.util.TextUtil;
import com.htc.HtcDebugger;
import com.velnorel.android.rss.debug.Debugger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.dom4j.Node;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

/**
 * 搜尋Feed
 */
public class SearchOnlineController	extends BaseController
{
	/**
	 * After received ChannelInfo, notify 
	 */
	public interface OnReceivedChannelListener
	{
		/**
		 * after received channel, invoke the OnReceived()
		 * @param id ,the id that that GetChannel task be allocated 
		 * @param channelName
		 * @param url
		 * @param description
		 */
		public void OnReceived(int id, String channelName, String url, String description);
	}
	
	/**
	 * Sizes of SearchOnlineThreadPool: at most three detail lookups run on pool threads at once,
	 * and extra idle threads live for MAX_THREAD_ALIVE_TIME seconds.
	 */
	private static final int MIN_THREAD	= 1;
	private static final int	MAX_THREAD	= 3;
	/**
	 * Only the first 20 feed IDs returned by the directory get a detail lookup.
	 */
	private static final int MAX_CHANNEL = 20;
	private static final int	MAX_THREAD_ALIVE_TIME		= 5;
	private static final int TIMEOUT_EXCUTE = 120000;
	/**
	 * Length in seconds of each awaitTermination wait, so a cancel is noticed within about a
	 * second while waiting for lookups.
	 */
	private static final int TIME_WAIT_COMPLETE = 1;
	// Each server address is a setting (a system property) that defaults to the public address.
	private static final String SERVER = System.getProperty("rss.search.syndic8", "http://www.syndic8.com/xmlrpc.php");
	private static final String LIVE_SERVER = System.getProperty("rss.search.live", "http://www.bing.com:80/search?q=feed:");
	private static final String GOOGLE_SERVER = System.getProperty("rss.search.news", "http://news.google.com/news?q=");
	
	
	/**
	 * These keys name fields in the directory's GetFeedInfo reply and also key the map that
	 * getChannelInfo returns.
	 */
	public static final String KEY_CHANNEL_NAME = "sitename";
	public static final String KEY_CHANNEL_XMLURL = "dataurl";	
	public static final String KEY_CHANNEL_DES = "description";	
	//Member
	private OnReceivedChannelListener		mOnReceivedChannelListener;
	private String mKeyword = "";
	/**
	 * Selects the source in onWorking: 0, 1 or 2; any other value reports ERROR_CONNECT_RPC.
	 */
	private int mType = -1;
	private Context mContext = null;
	/**
	 * Created with the controller; the type-0 search and onCanceled shut it down.
	 */
	private ThreadPoolExecutor	mThreadPool	= new SearchOnlineThreadPool();
	
	//URI

	private URI uri = null;
	
	/**
	 * constructor
	 * @param keyword
	 */
	public SearchOnlineController(Context ctx,String keyword, int type)
	{
		mContext = ctx;		
		mKeyword = keyword;
		mType = type;
	}
	
	
	/**
	 * set the listener of received Channel
	 * @param mOnReceivedChannelListener
	 */
	public void setOnReceivedChannelListener(
			OnReceivedChannelListener mOnReceivedChannelListener) {
		this.mOnReceivedChannelListener = mOnReceivedChannelListener;
	}


	
	
	@Override
	protected void onWorking()
	{
		Debugger.print( "Searching online..");
		// With no listener or an empty keyword, onWorking returns without notifying any result.
		if(mOnReceivedChannelListener == null || TextUtil.isEmpty(mKeyword))
		{
			return;
		}
		Debugger.print(" Debugger.print", "Searching : " + mKeyword);
		HtcDebugger.Say_Eng("search online type = " + mType);
		switch(mType)
		{
		case 0:
			{		
				uri = URI.create(SERVER);
				XMLRPCClient client = new XMLRPCClient(uri);
				// The keyword is wrapped in % signs so it matches anywhere inside a site name,
				// e.g. "tech" gives "%tech%".
				Object[] params = {"sitename", "like", "%"+mKeyword+"%", "sitename" };
				Object[] result = null;
				try
				{
					// The reply is the array of matching feed IDs; a failed call leaves result
					// null, which is reported as ERROR_CONNECT_RPC below.
					result = (Object[])client.call("syndic8.QueryFeeds",params);
					client.closeAllConnection();
				}
				catch (XMLRPCException e )
				{
					e.printStackTrace();
					
				}
				if(result != null)
				{
					Debugger.print("SearchOnline",
							"start get info ...");
					 if(result.length <= 0)
					 {
						 Debugger.print("SearchOnline",
									"No Channel!");
					 }
					 int count = result.length;
					 // For example, 35 IDs returned gives 20 lookups.
					 if(count > MAX_CHANNEL)
					 {
						 count = MAX_CHANNEL;
					 }
					try
					{
						for (int i = 0; i < count; i ++)
						{
							if(isCanceled())
							{
								return;
							}
							// An element that is not an Integer throws here; the catch below stops
							// submitting further IDs but still waits for lookups already
							// submitted.
							int id = (Integer)result[i];
							// The SynchronousQueue holds no tasks, so when all three pool threads
							// are busy CallerRunsPolicy runs the lookup on this thread and the
							// loop slows to the pace of the lookups instead of rejecting work.
							mThreadPool.execute(new GetInfoRunner(id));
						}
					}
					catch (Exception e)
					{
						Debugger.print("Get Channel Info",
								"Get Channel Info Error");
					}

					// Shutdown refuses new tasks but lets submitted lookups finish, and
					// awaitTermination can only return true after it.
					mThreadPool.shutdown();

					// SUCCESS is reported only once every lookup has finished; an interrupted wait
					// simply waits again.
					while(!isCanceled())
					{
						 try
						 {
							 if(!mThreadPool.awaitTermination(TIME_WAIT_COMPLETE, TimeUnit.SECONDS))
							 {
								 continue;
							 }
						 }
						 catch (InterruptedException e)
						 {
						 continue;
						 }
						 notifyResult(ResultWrapper.SUCCESS);
						 Debugger.print("SearchOnline",
									"Searching finish");
							return;
					}
					// Reached only after a cancel; shutdownNow interrupts running lookups and no
					// result is notified.
					mThreadPool.shutdownNow();
				}
				 else
				 {
				    	Debugger.print("SearchOnline",
								"Searching failed!");
				    	notifyResult(ResultWrapper.ERROR_CONNECT_RPC);
				 }
				break;
			}
		case 1:
			{
				String keyWord = "";
				try
				{
					// URL-encodes the keyword, e.g. "tech news" becomes "tech+news".
					keyWord = URLEncoder.encode(mKeyword, "utf-8");
					String searchURL = LIVE_SERVER + keyWord + "&first=0&count=30&format=rss";
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				// If encoding failed, keyWord is still empty and the search is sent with an empty
				// query.
				String livesearch_server = LIVE_SERVER + keyWord + "&first=0&count=30&format=rss";
				LiveSearch livesearch = new LiveSearch();
				// A null list is reported as a connection failure.
				List<Element> rssChannelList = livesearch.parseRSSXML(livesearch_server);
				if(rssChannelList == null)
				{
					HtcDebugger.Say_Eng("live search, null list");
					notifyResult(ResultWrapper.ERROR_CONNECT_RPC);
				}
				else
				{
					Iterator<Element> itor = rssChannelList.iterator();
					while(itor.hasNext())
					{
						if(isCanceled())
						{
							return;
						}
						Element channel = itor.next();
						Node nodeTitle = channel.selectSingleNode(ParseConstant.RSS_DOM_CHILRDEN_ROOT_TITLE);
						Node nodeLink = channel.selectSingleNode(ParseConstant.RSS_DOM_CHILRDEN_ROOT_LINK);
						Node nodeDes = channel.selectSingleNode(ParseConstant.RSS_DOM_ROOT_DESCRIPTION);
						// Each channel is reported with the same getID() value, taking its text
						// from the title, link and description child nodes.
						mOnReceivedChannelListener.OnReceived(getID(),
								nodeTitle.getText(),
								nodeLink.getText(),
								nodeDes.getText());
					}
					notifyResult(ResultWrapper.SUCCESS);
				}
				
				break;
			}
		case 2:
			{
				try
				{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
					String keyWord = URLEncoder.encode(mKeyword, "utf-8");
					HtcDebugger.Say_Eng("search google news, keyword = " + keyWord);
					String google_news_search = GOOGLE_SERVER + keyWord + "&output=rss";					
					// The channel is only a URL built from the keyword, e.g. "tech news" gives
					// GOOGLE_SERVER + "tech+news&output=rss", with "GOOGLENEWS" as its
					// description.
					mOnReceivedChannelListener.OnReceived(getID(),
							mKeyword + " - Google News",
							google_news_search,
							"GOOGLENEWS");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				// SUCCESS is reported even when encoding failed and no channel was sent.
				notifyResult(ResultWrapper.SUCCESS);
				break;
			}
		default:
			{
				notifyResult(ResultWrapper.ERROR_CONNECT_RPC);
				break;
			}
		}	
	}
	
	@Override
	protected void onCanceled()
	{
		// Running lookups are not interrupted; they check isCanceled and skip their report.
		mThreadPool.shutdown();
	}

	// Thread gets  channel infors
    private class GetInfoRunner implements Runnable
	{
    	/**
    	 * Stays -1 unless an ID is given; run returns at once for any negative ID.
    	 */
    	int mId = -1;
    	
		public GetInfoRunner(int id)
		{
		     mId = id;	
		}
		
		@Override
		public void run()
		{
			if( mId < 0 )
			{
				return;
			}
			if(isCanceled())
			{
				return;
			}
			Debugger.print( "SearchOnline",
					"getting info : " + mId + "...");
			HashMap<String, String> channelInfo = getChannelInfo(mId);
			// Checks cancellation again after the blocking lookup, so a cancel that arrives during
			// the network call still suppresses the report.
			if(!isCanceled() && mOnReceivedChannelListener != null && channelInfo != null)
			{
				String channelName = channelInfo.get(KEY_CHANNEL_NAME);
				String url = channelInfo.get(KEY_CHANNEL_XMLURL);
				String description = channelInfo.get(KEY_CHANNEL_DES);
				mOnReceivedChannelListener.OnReceived(getID(),
						channelName,
						url,
						description);
				Debugger.print("SearchOnline",
						"getted info :" + channelInfo.get(KEY_CHANNEL_NAME));
			}
			else
			{
				Debugger.print( "SearchOnline",
						"get info failed: " + mId + "...");
			}
			
		}
		
	}
	/**
	 * call to get channel infors
	 * @param id
	 */
	private HashMap<String, String> getChannelInfo(Integer id)
	{
		// Returns null when the reply is not a Map, has no non-blank data URL, or anything throws;
		// for example, a missing field makes toString throw and the empty catch leaves map null.
		HashMap<String, String> map = null;
		// 加入檢察物件是否為 Map, 以避免出現 NullPointerException
		try
		{
			// uri is shared with onWorking and set lazily; pool threads that race here all store
			// the same address.
			if(uri == null)
			{
				uri = URI.create(SERVER);
			}
			XMLRPCClient client = new XMLRPCClient(uri);
	    	List<String> fields = new ArrayList<String>();
	    	fields.add("sitename");
	    	fields.add("last_poll_time");
	    	fields.add("dataurl");
	    	fields.add("description");
	    	Object[] params = new Object[]{id, fields};
			Object object_result = client.call("syndic8.GetFeedInfo", params);
			client.closeAllConnection();
			String resultSiteName = "";
			String resultDataUrl = "";
			String resultDescription = "";

			if(object_result instanceof Map)
			{
				Map mapResult = (Map) object_result;
				resultSiteName = mapResult.get(KEY_CHANNEL_NAME).toString();
				resultDataUrl = mapResult.get(KEY_CHANNEL_XMLURL).toString();
				resultDescription = mapResult.get(KEY_CHANNEL_DES).toString();
			}
			// Feeds without a usable data URL are dropped, e.g. a URL of " " trims to empty and
			// yields null.
			if(resultDataUrl == null || resultDataUrl.trim().length() <= 0)
			{
				map = null;
			}
			else
			{
				map = new HashMap<String, String>();
				map.put(KEY_CHANNEL_NAME, resultSiteName);
				map.put(KEY_CHANNEL_XMLURL, resultDataUrl);
				map.put(KEY_CHANNEL_DES, resultDescription);
			}
		}
		catch (Exception e)
		{
		}
		return map;
	}
	// 	--------------------------------------------------------------
	//		SearchOnlineThreadPool
	// 	--------------------------------------------------------------
	private class SearchOnlineThreadPool extends ThreadPoolExecutor
	{
		public SearchOnlineThreadPool()
		{
			// Core size 1, up to 3 threads, with extra idle threads ending after 5 seconds; work
			// beyond that goes to CallerRunsPolicy.
			super(MIN_THREAD,
			      MAX_THREAD,
			      MAX_THREAD_ALIVE_TIME,
			      TimeUnit.SECONDS,
			      new SynchronousQueue<Runnable>(),
			      new ThreadPoolExecutor.CallerRunsPolicy());
		}
		
		@Override
		protected void beforeExecute(Thread t, Runnable r)
		{
			super.beforeExecute(t, r);
			// Each lookup runs at normal priority, whatever priority the pool thread inherited.
			t.setPriority(Thread.NORM_PRIORITY);
		}
	}
}

/*
 * Fetches a URL over HTTP, reads the whole response as text and turns the JSON into a list of
 * Channel objects. parseResult calls sendHttpGet and then parseFeedResult. parseFeedResult accepts
 * two shapes: an object holding an "items" array of entries, or a single channel object with no
 * such array. In both shapes a channel is kept only when its "feed" array is non-empty, and its
 * URL is the "href" of the first feed element.
 */
package com.android.util;

import com.velnorel.android.rss.Constant;
import com.velnorel.android.rss.db.dao.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleFeedSearch {
	/**
	 * feed的KEY
	 */
	public static final String KEY_JSONCOLUMN_FEED_URL = "href";
	/**
	 * feed的数组的KEY
	 */
	public static final String KEY_JSONCOLUMN_FEED = "feed";
	/**
	 * feed返回数据的item数组的KEY
	 */
	public static final String KEY_JSONARRAY_ITEMS = "items";
	/**
	 * feed的content的KEY
	 */
	public static final String KEY_JSONCOLUMN_CONTENT = "content";
	/**
	 * channel的title的KEY
	 */
	public static final String KEY_JSONCOMLUN_TITLE = "title";

	/**
	 * channel的description的KEY
	 */
	public static final String KEY_JSONCOMLUN_CONTENT = "content";

	/** 用于给Google Feed API获取返回值 */
	public ArrayList<Channel> parseResult(String googleUrl)
	{
	    // Stays null when the URL is malformed, the request fails badly or parsing throws, because
	    // every exception is caught below. Callers must therefore check for null, which is
	    // distinct from an empty list.
	    ArrayList<Channel> res = null;
		try {
		    //新建连接，取返回的JSON
		    String jsonString = sendHttpGet(new URL(googleUrl));
			res = parseFeedResult(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	private static String sendHttpGet(URL url) throws IOException
    {
        HttpURLConnection urlConn = null;
        String strResult = null;
        // Declared outside the try so that the catch block can still return the text read before
        // an error.
        StringBuffer result = new StringBuffer();
        BufferedReader in = null;
        try
        {
            urlConn = (HttpURLConnection) url.openConnection();
            if (urlConn != null)
            {
                //设置连接时间
                urlConn.setConnectTimeout(Constant.NETWORK_TIMEOUT);
                //连接
                urlConn.connect();

                in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String inputLine = null;
                //循环取所获得的内容
                while ((inputLine = in.readLine()) != null)
                {
                    // readLine drops line terminators, so lines are joined with no separator; JSON
                    // parses the same either way.
                    result.append(inputLine);
                }
                // Stays null only when openConnection returns null.
                strResult = result.toString();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            //出错时返回已读取的部分内容
            strResult = result.toString();
        }
        finally
        {
            //断开连接
            if (urlConn != null)
            {
                try
                {
                    urlConn.disconnect();
                }
                catch (Exception e)
                {
                }
            }

            //关闭输入流
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
        return strResult;
    }

	/**
	 * 解析返回的字符串获得channel列表
	 * @throws JSONException
	 */
	private ArrayList<Channel> parseFeedResult(String jsonString) throws JSONException
	{
		ArrayList<Channel> result = new ArrayList<Channel>();

		JSONObject mainJsonObj = new JSONObject(jsonString);
		//取items数组
		JSONArray array = mainJsonObj.optJSONArray(KEY_JSONARRAY_ITEMS);

        //如果取到的是空，按单个channel的详细信息解析
		if (array == null)
		{
			Channel channel =new Channel(); 

			// In this single-channel shape a missing title is allowed; the channel is still kept,
			// without a name, if it has a feed.
			if(mainJsonObj.has(KEY_JSONCOMLUN_TITLE))
			channel.setChannelName(mainJsonObj.getString(KEY_JSONCOMLUN_TITLE));
			//取channel的url
			JSONArray feedArray = mainJsonObj.optJSONArray(KEY_JSONCOLUMN_FEED);
			//如果feed url不是空，保存该channel
			if (feedArray != null && feedArray.length() != 0)
			{
				// Only the first feed element is used. A missing "href" throws, which makes
				// parseResult return null.
				JSONObject feed = feedArray.getJSONObject(0);
				channel.setChannelURL(feed.getString(KEY_JSONCOLUMN_FEED_URL));
			
				//保存该channel
				result.add(channel);
			}
		}
		//返回的是列表
		else
		{
			int size = array.length();
			//循环每一个内容
			for (int i = 0; i < size; i++)
			{
				JSONObject subObj = array.getJSONObject(i);
				Channel channel =new Channel(); 
				//取channel的url和标题
				channel.setChannelName(subObj.getString(KEY_JSONCOMLUN_TITLE));
				JSONArray feedArray = subObj.optJSONArray(KEY_JSONCOLUMN_FEED);
				//如果feed url不是空，保存该channel
				if (feedArray != null && feedArray.length() != 0)
				{	
				JSONObject feed = feedArray.getJSONObject(0);
				channel.setChannelURL(feed.getString(KEY_JSONCOLUMN_FEED_URL));
				try{
				// The description is the string "content" nested inside the entry's "content"
				// object. If either is missing, the exception is swallowed and the channel is kept
				// without a description.
				channel.setDescription(subObj.getJSONObject(KEY_JSONCOLUMN_CONTENT).getString("content"));
				}
				catch(Exception e)
				{}
				
				//保存该channel				
				result.add(channel);
				}
			}
		}
		// Empty when no entry had a non-empty feed array.
		return result;
	}
}

/*
 * Polls an update service in the background and, when the service reports a version above 100
 * along with a URI, posts a notification that opens that URI. startUpdateThread starts a single
 * low-priority thread that calls checkUpdateRequirement once a minute and never stops. execute
 * calls a service method and flattens its JSON reply into a list of strings. clearNotificaion
 * removes the notification through the context stored when the thread was started.
 */
package com.velnorel.android.rss.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.util.TextUtil;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.notifications.IntentNotification;
import com.velnorel.android.rss.util.EntityUtils;
import com.velnorel.android.rss.util.HtmlUtil;
import com.velnorel.android.rss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Updater
{
   
	
	private static final String UPDATE_BASEURL = "http://203.0.113.7:28888/axis2/services/RSSReaderUpdateService/";
	private static final String METHOD_GETVERSION = "getVersion";
	private static final String METHOD_GETURI = "getMarketURI";	
	private static final String KEY_RETURN = "ns:return";	
	
	private static final int NOTIFICATION_ID = 18934;
	
	/**
	 * Static, so there is one checker thread per process; startUpdateThread is synchronized so
	 * concurrent calls cannot start two.
	 */
	private static CheckThread mThread = null;
	private static Context mContext = null;
	
	public static synchronized void startUpdateThread(Context context)
	{
    	if(mThread == null)
    	{
    		mThread = new CheckThread(context);
    		mThread.start();
    		// Set only on the first start; later calls with another context do not replace it.
    		mContext = context;
    	}
	}
	
	public static void clearNotificaion()
	{
		NotificationManager manager = null;
		// Before startUpdateThread has run, this does nothing.
		if(mContext != null)
		{
			manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if(manager != null)
			{
				manager.cancel(NOTIFICATION_ID);
			}
		}
	}
	
	private static class CheckThread extends Thread
	{		
		private Context mContext = null;
		/**
		 * Milliseconds, so there is one check per minute.
		 */
		private static final long CHECK_INTERVAL = 60000;			//update check interval
		
		public CheckThread(Context context)
		{
			super("update");
			setPriority(Thread.MIN_PRIORITY);
			mContext = context;
		}
		@Override
		public void run()
		{			
			// Never exits, so a newer version keeps being notified on every check.
			while(true)
			{
				checkUpdateRequirement(mContext);
				ThreadUtil.sleepWithOutException(CHECK_INTERVAL);	//sleep
			}			
		}	
	}
	
	public static boolean checkUpdateRequirement(Context context)
	{
		Debugger.print("checking update requirement.");
		int version = 0;		
		List<String> responses = null;
		// execute returns an empty list on failure, never null, so size() can be called directly.
		responses = execute(METHOD_GETVERSION, null);
		// The reply must hold exactly two values: the version first, then the URI.
		if(responses.size() != 2)
		{
			Debugger.printError("checking update requirement failed.");
			return false;
		}		
		String sversion = responses.get(0); 
		String muri = responses.get(1);
		if(!TextUtil.isEmpty(sversion))
		{
			try
			{
				// A non-numeric version leaves 0, which is rejected below.
				version = Integer.valueOf(sversion);
			}
			catch (Exception e)
			{
				//ignore.
			}
		}
		if(version <= 0 || TextUtil.isEmpty(muri))
		{
			Debugger.printError("checking update requirement failed.");
			return false;
		}		
		// For example, "101" posts the notification but "100" does not.
		if(version > 100)
		{
			notifyUpdate(context,muri);
			return true;
		}
		Debugger.printError("checking update requirement failed.");
		return false;
	}
	
	private static List<String> execute(String method, List<NameValuePair> values)
	{
		List<String> rel = new ArrayList<String>();
		
		StringBuffer buf = new StringBuffer();
		// The address is a setting (a system property) that defaults to UPDATE_BASEURL.
		buf.append(System.getProperty("rss.update.server", UPDATE_BASEURL));
		buf.append(method);		
		// Asks for JSON in the badgerfish form, where an element's text appears under the key "$".
		buf.append("?response=application/json/badgerfish");		
		EntityUtils.HtmlContent hc  = HtmlUtil.getHtmlContent(buf.toString(),values,true,8000);
		if(hc != null)
		{
			String info = hc.data;						
			JSONObject json = null;
			try
			{
				json =  new JSONObject(info);
				// For getVersion this reads json["ns:getVersionResponse"]["ns:return"]; a single
				// object instead of an array throws, and the list stays empty.
				JSONArray array = json.getJSONObject("ns:" + method + "Response").getJSONArray(KEY_RETURN);				
				for(int i = 0;i< array.length();i++)
				{
					// Elements that are not objects are skipped, and each object's "$" text is
					// added in order.
					if(array.get(i) instanceof JSONObject)
					{
						String value = ((JSONObject)array.get(i)).getString("$");
						if(value !=null)
						{
							rel.add(value);
						}
					}
				}
			}
			catch(Exception e)
			{				
				Debugger.printError("Parser update info failed");			
			}
		}		
		return rel;
	}
	// get the sysinfo    	
	private static List<NameValuePair> getSystemInfo(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String network_type = "";		
		switch (telephonyManager.getNetworkType())
		{
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			{
				network_type = "UNKNOWN";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_GPRS:
			{
				network_type = "GPRS";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EDGE:
			{
				network_type = "EDGE";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_UMTS:
			{
				network_type = "UMTS";
				break;
			}
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("imei", telephonyManager.getDeviceId()));
		pairs.add(new BasicNameValuePair("model_number", Build.MODEL));
		pairs.add(new BasicNameValuePair("region", telephonyManager.getNetworkCountryIso()));
		pairs.add(new BasicNameValuePair("operator", telephonyManager.getNetworkOperatorName()));
		pairs.add(new BasicNameValuePair("imsi", telephonyManager.getSubscriberId()));
		pairs.add(new BasicNameValuePair("imei_sv", telephonyManager.getDeviceSoftwareVersion()));
		pairs.add(new BasicNameValuePair("network_type", network_type));
		
		return pairs;
	}
	
	private static void notifyUpdate(Context context, String uri)
	{
		try
		{				
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
			// Reusing NOTIFICATION_ID replaces any earlier update notification and lets
			// clearNotificaion cancel it.
			IntentNotification.showNotify(context,
					NOTIFICATION_ID,					
					R.drawable.notification_download,
					"RSS Reader",
					"new version",
					intent);
            
		}
		catch (Exception ex)
		{		    
			Debugger.printError("Notify update failed.");	
		}
	}
}

/*
 * Tests whether an HTTP address is reachable by opening a java.net connection with an eight-second
 * connect and read timeout and checking that a response stream is obtained.
 */
package com.velnorel.android.rss.util;

import com.velnorel.android.rss.debug.Debugger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpConnectionUtil {


	private static final int TIME_OUT = 8000;
	private static boolean mIsConnect = false;
	
	
	/**
	 * True once getInputStream succeeds; any exception, such as a timeout, unknown host, malformed
	 * address or an HTTP error status of 400 or more, gives false, so the Boolean is never null.
	 * When opening failed, closing the null stream throws inside the finally block and its catch
	 * absorbs it.
	 */
	public static Boolean isHttpConnect(String addr){
		InputStream in = null;
		try {
			URL url = new URL(addr);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setRequestProperty("user-agent", "Android RSS Reader");
			in = conn.getInputStream();
			return (in != null) ? true:false;
		} catch (Exception e) {
		} finally{
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return false;
	}
	
	private static void connectHttpServer(final String url){
		mIsConnect = false;
		
		final DefaultHttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		final HttpUriRequest request = httpGet;
		Thread testThread = new Thread("connect_test_thread"){
			@Override
			public void run() {
				try {
					// may have IOException
					client.execute(request);
					mIsConnect = true;
					request.abort();
				} catch (Exception e) {
					mIsConnect = false;
				}
			}
		};

		testThread.start();
		try {
			// wait at most TIME_OUT for the test request, then cancel it
			testThread.join(TIME_OUT);
			httpGet.abort();
		} catch (Exception e) {
			Debugger.print(e);
		}
	}
}

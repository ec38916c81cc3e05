/*
 * Holds static helpers with no instances. It reads the device's http_proxy setting into an
 * HttpHost, treats the presence of a license file in the app's private storage as the
 * accepted-license flag (createLicenceFile copies that file from the assets to set it), and
 * formats arrays recursively as text. Most failures are logged through Debugger and swallowed
 * rather than thrown.
 */
package com.velnorel.android.rss.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.velnorel.android.rss.debug.Debugger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

import org.apache.http.HttpHost;

public class SystemUtil {

	/**
	 * The same name is used for both the asset and the private file.
	 */
	private static final String LICENCE_FILE_NAME = "license.html";
	private static final boolean NEED_CHECK_HTC = false;

	private SystemUtil() {
	}

	/**
	 * read the system http_proxy setting ("host:port")
	 * 
	 * @param ctx
	 * @return the proxy, or null if none could be read
	 */
	public static HttpHost GetDefaultSystemProxy(Context ctx) {
		// Returns null on any failure, such as no matching row, a value with no ':' or a port that
		// is not a number. For example, "myhost:8080" splits into host "myhost" and port 8080.
		HttpHost proxy = null;
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(
					Settings.System.CONTENT_URI, new String[] { "value" },
					" name='http_proxy'", null, null);
			c.moveToFirst();
			String[] proxy_str = c.getString(0).split("\\:");
			String proxyHost = proxy_str[0];
			int proxyPort = Integer.parseInt(proxy_str[1]);
			proxy = new HttpHost(proxyHost, proxyPort);
		} catch (Exception e) {
			Debugger.print(e);
		} finally {
			try {
				// c is still null if the query itself threw, and the resulting exception is
				// swallowed here.
				c.close();
			} catch (Exception e) {
			}
		}
		return proxy;
	}

	/**
	 * check if the user has accept licence or not
	 * 
	 * @param context
	 * @return
	 */
	public static boolean hasAcceptLicence(Context context) {
		boolean ret = false;
		try {
			// Only whether the file exists matters; its contents are never read.
			context.openFileInput(LICENCE_FILE_NAME);
			ret = true;
		} catch (FileNotFoundException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * copy the licence file from the assets into internal storage
	 * 
	 * @param context
	 */
	public static void createLicenceFile(Context context) {
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] data = new byte[4096];
			int count;
			os = context.openFileOutput(LICENCE_FILE_NAME, Context.MODE_WORLD_WRITEABLE);
			is = context.getAssets().open(LICENCE_FILE_NAME);
			// read returns -1 at end of stream, which stops the loop.
			count = is.read(data);
			while (count > 0) {
				os.write(data, 0, count);
				count = is.read(data);
			}
		} catch (Exception e) {
			Debugger.print(e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Recurses into each element. A non-array makes Array.getLength throw, and the catch then
	 * falls back to toString. For example, int[][]{{1,2},{3}} becomes "{{1, 2}, {3}}".
	 */
	public static String expandArray(Object obj) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("{");
			int length = Array.getLength(obj);
			String temp;
			for (int i = 0; i < length; i++) {
				temp = expandArray(Array.get(obj, i));
				sb.append(temp);
				if (i < length - 1) {
					sb.append(", ");
				}
			}
			sb.append("}");
		} catch (Exception e) {
			return obj.toString();
		}
		return sb.toString();
	}
}

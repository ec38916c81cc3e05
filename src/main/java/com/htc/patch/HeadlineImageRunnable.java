/*
 * Background job that stores one image per headline of one channel. run loads the channel's
 * headlines whose image path is empty. Where a headline has no image URL, it takes one from the
 * img tags in the description. Each image is saved under a name made from the URL's hash and is
 * downloaded, decoded and re-saved as a resized JPEG only if that file is not already there. The
 * URL and path are then written back to the headline row. Headlines with no usable URL or a failed
 * download keep an empty path, so a later run tries them again.
 */
package com.htc.patch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.htc.util.HtcConstant;
import com.htc.util.ImageUtil;
import com.velnorel.android.rss.util.HtmlUtil;
import com.velnorel.android.rss.util.StorageControl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HeadlineImageRunnable implements Runnable {

	private static final boolean LOG = true;
	private static final String TAG = "HeadlineImageRunnable";

	private static final Pattern SRC_PATTERN = HtmlUtil.createAttrGettrtPattern(
			"img", "src");
	/**
	 * Group 2 is the text between a pair of identical quotes, because the backreference demands
	 * the same closing quote.
	 */
	private static final Pattern IMG_PATTERN = Pattern.compile("(\"|')(.*)\\1");

	private static final Uri HEADLINE_URI = Uri.parse("content://com.velnorel.provider.AndroidRSSReader.database/headline");

	class HeadlineImage {
		public int headlineId;
		public String imageUrl;
		public String imagePath;
		public String headlineDesc;

		public HeadlineImage(int headlineId, String imageUrl, String imagePath,
				String headlineDesc) {
			super();
			this.headlineId = headlineId;
			this.imageUrl = imageUrl;
			this.imagePath = imagePath;
			this.headlineDesc = headlineDesc;
		}

		@Override
		public String toString() {
			return "Headline[" + this.headlineId + "] url=" + imageUrl
					+ " path=" + imagePath;
		}
	}

	private Context mContext = null;
	private ArrayList<HeadlineImage> mHeadlineImageList;

	private int mChannelId; // channel id

	public HeadlineImageRunnable(Context context, int channelId) {
		super();
		this.mContext = context;
		this.mChannelId = channelId;
		mHeadlineImageList = new ArrayList<HeadlineImage>();
	}

	/**
	 * Keeps the first img src, replacing it only when it does not end in .jpg or .jpeg and a later
	 * one does. Example: srcs "a.gif" then "b.jpg" give "b.jpg". The result is null when there is
	 * no img tag or the chosen src does not contain "jpg".
	 */
	public String ImageSrc(int hid, String desc) {
		Matcher matcher = SRC_PATTERN.matcher(desc);
		String src = null;

		int count = 0;
		while (matcher.find()) {
			count++;
			String str = trimString(matcher.group(1));
			Log.d(TAG, "Headline[" + hid + "]  trimString img src = " + str);
			if (null == src) {
				src = str;
			} else {
				src = chooseOneImage(src, str);
			}
		}
		if (count == 0) {
			Log.d(TAG, "no image in headline " + hid);
			src = null;
		} else if (!isUrlImageType(src)) {
			Log.d(TAG, "not jpg file");
			src = null;
		} else {
			Log.d(TAG, "A jpg file" + " , url = " + src);
		}
		return src;
	}

	private boolean isUrlImageType(String url) {
		// A substring test, so "x.jpg?w=2" passes as well as a name ending in .jpg.
		return url.contains("jpg");
	}

	// prefers whichever of the two ends with .jpg/.jpeg, the first one otherwise
	private String chooseOneImage(String one, String other) {

		if (one.endsWith(".jpg") || one.endsWith(".jpeg")) {
			return one;
		} else if (other.endsWith(".jpg") || other.endsWith(".jpeg")) {
			return other;
		}

		return one;
	}

	@Override
	public void run() {
		Log.d(TAG, "start download channel[" + this.mChannelId + "] headline image");
		Cursor cursor = null;
		try {

			// Only rows whose img_path is the empty string are selected, and the channel id is
			// concatenated into the selection.
			cursor = mContext.getContentResolver().query(
					HEADLINE_URI,
					new String[] { "_id", "img_url",
							"img_path", "headline_description" },
					"img_path='' AND channel_id=" + this.mChannelId, null,
					null);
			Log.d(TAG, "have " + cursor.getCount()
					+ " headline image to download");

			while (cursor.moveToNext()) {

				this.mHeadlineImageList.add(new HeadlineImage(cursor.getInt(0),
						cursor.getString(1), cursor.getString(2), cursor
								.getString(3)));
			}

		} catch (Exception e) {
			Log.e(TAG, "fail to query headline", e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		// begin to download
		if (this.mHeadlineImageList.size() > 0) {

			for (HeadlineImage hi : this.mHeadlineImageList) {

				ContentValues values = new ContentValues();

				String url = hi.imageUrl;
				String path = null;

				// A stored img_url is used as it is; only a null or empty one is parsed from the
				// description.
				if (url == null || url.length() == 0) {
					url = ImageSrc(hi.headlineId, hi.headlineDesc);
					hi.imageUrl = url;
				}
				if (url != null) {
					String hashString = url;
					// The name depends only on the URL's hash, so headlines sharing a URL share
					// one file and later ones skip the download.
					String filename = hashString.hashCode() + "_imgT" + ".jpg";
					path = HtcConstant.NEWS_DOWNLOAD_PATH + "/" + filename;
					hi.imagePath = path;

					File image = new File(hi.imagePath);

					// An existing file is reused without downloading, yet the row is still updated
					// with its path.
					if (!image.exists()) {
						if (!downFile(hi.imageUrl, hi.imagePath)) {
							if (LOG)
								Log.d(TAG, "download image fail");
							// Skipping the update leaves img_path empty, so the next run selects
							// this headline again.
							continue;
						}
					}

					values.put("img_url", hi.imageUrl);
					values.put("img_path", hi.imagePath);

					String where = "_id=" + hi.headlineId;
					mContext.getContentResolver().update(HEADLINE_URI,
							values, where, null);
					
					if (LOG)
						Log.d(TAG, hi.toString());

				}
			}
		}

		Log.d(TAG, "end");
	}

	private boolean downFile(String imageUrl, String path) {

		boolean ok = false;

		// Returns false before any network work when StorageControl.existsSDCard() reports false.
		if (!StorageControl.existsSDCard()) {
			if (LOG)
				Log.d(TAG, "no sdcard");
			return ok;
		}

		String url = encodeURL(imageUrl);

		HttpClient http = null;
		HttpUriRequest get = null;
		FileOutputStream out = null;
		HttpEntity entity = null;

		try {

			// create parent folder if needed;
			final File target = new File(path);
			File folder = target.getParentFile();
			// A plain file where the folder should be is deleted so mkdirs can create the
			// directory.
			if (folder.isFile()) {
				folder.delete();
			}

			if (!folder.exists()) {
				folder.mkdirs();
			}

			http = new DefaultHttpClient();
			get = new HttpGet(url);

			// Both the connect and read timeouts are 8000 ms.
			http.getParams().setIntParameter("http.connection.timeout",
					8000);
			http.getParams().setIntParameter("http.socket.timeout",
					8000);

			HttpResponse resp = http.execute(get);
			entity = resp.getEntity();

			out = new FileOutputStream(path);
			// The response body is written whatever its status and is then decoded from disk.
			entity.writeTo(out);

			out.flush();
			out.close();

			Bitmap orignal = null;
			// A body that is not a decodable image gives null, leaves ok false, and the file is
			// deleted below.
			orignal = BitmapFactory.decodeFile(path);

			if (orignal == null) {
				Log.d(TAG, "null bitmap");
			} else {
				Bitmap resize = ImageUtil.Resize(orignal, HtcConstant.IMAGE_MAX_WIDTH, HtcConstant.IMAGE_MAX_HEIGHT);

				if (resize != null) {
					// Overwrites the raw download with the resized JPEG at quality 100; only this
					// branch sets ok.
					out = new FileOutputStream(path);
					resize.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					ok = true;
					resize.recycle();
				} else {
					Log.d(TAG, "bitmap resizing failed ...");
				}

				orignal.recycle();
			}

		} catch (Exception e) {
			Log.e(TAG, "Fail to download " + url + "to" + path, e);
		} finally {
			// Each cleanup has its own try, so an entity, stream or request left null by an early
			// failure does not skip the others.
			try {
				entity.consumeContent();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				get.abort();
			} catch (Exception e) {
			}
		}

		if (!ok) {
			// A failed download leaves no file behind, so a later run downloads it again.
			new File(path).delete();
		}
		return ok;
	}

	private static String encodeURL(String url) {
		// Only spaces are encoded: "a b.jpg" becomes "a%20b.jpg".
		return url.replace(" ", "%20");
	}

	/**
	 * Trims, then removes matching surrounding quotes: "'x.jpg'" becomes x.jpg, while unquoted
	 * text comes back only trimmed.
	 */
	private static String trimString(String value) {
		String url = value.trim();
		Matcher m = IMG_PATTERN.matcher(url);
		if (m.find()) {
			url = m.group(2);
		}
		return url;
	}
}

/*
 * Saves one headline's web page for offline reading. run() checks that the headline still exists
 * and whether its stored copy is missing or stale. If so, it fetches the page, saves each img
 * source as a numbered file beside it, rewrites img and link attributes, and writes the result
 * under /sdcard/rssreader/predown/<id>/. run() holds mCompleteLock from its start until it exits,
 * so the Future get methods block on that lock and then read mResult. mResult becomes true only
 * when the page is written and its new predown time is stored.
 */
package com.velnorel.android.rss.service;

import com.android.util.TextUtil;
import com.velnorel.android.rss.db.dao.Headline;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.EntityUtils;
import com.velnorel.android.rss.util.HtmlUtil;
import com.velnorel.android.rss.util.ThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlDownloader implements Runnable, Future<Boolean> {
	
	/**
	 * Ten hours in milliseconds (1000*60*60*10 = 36,000,000). A stored page younger than this is
	 * not fetched again.
	 */
	private static final long MIN_DOWNLOAD_DELAY = 1000 * 60 * 60 * 10;
	
	/**
	 * A 5 s pause taken by run() after each fetch attempt while it still holds the completion
	 * lock, so get() also waits through it.
	 */
	private static final long DELAY_AFTER_TASK = 5 * 1000;

	private final Headline mHeadline;
	
	private final HeadlineManager mManager;
	
	private ReentrantLock mCompleteLock = new ReentrantLock();
	
	/**
	 * Set only through changCompleteState, in step with taking and releasing mCompleteLock.
	 */
	private boolean mIsCompleted = false;
	
	private boolean mResult = false;
	
	public HtmlDownloader(HeadlineManager manager, Headline headline) {
		mHeadline = headline;
		mManager = manager;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Throws on every call, so code using this object as a Future must never cancel it.
		throw new IllegalArgumentException("not support the method 'cancel()'");
	}

	@Override
	public Boolean get() {
		// Blocks until run() releases the lock. If run() has not yet started, the lock is free and
		// this returns the current mResult, false, at once.
		mCompleteLock.lock();
		mCompleteLock.unlock();
		return mResult;
	}

	@Override
	public Boolean get(long timeout, TimeUnit unit) {
		boolean isLocked;
		try {
			// Waits at most the given time for run() to release the lock. An interrupt returns
			// null, and so does a timeout below.
			isLocked  = mCompleteLock.tryLock(timeout, unit);
		} catch (Exception e) {
			return null;
		}
		
		if (isLocked) {
			mCompleteLock.unlock();
		}
		return isLocked ? mResult : null;
	}

	@Override
	public boolean isCancelled() {
		throw new IllegalArgumentException("not support the method 'isCancelled()'");
	}

	@Override
	public boolean isDone() {
		return mIsCompleted;
	}

	@Override
	public void run() {
		
		// Reset first so a reused instance reports false unless this run succeeds. The lock is
		// taken before any check, and every return path below releases it with
		// changCompleteState(true).
		mResult = false;
		changCompleteState(false);
		
		if ( mManager == null || mHeadline == null ) {
			Debugger.printError("Bad headline info");
			changCompleteState(true);
			return;
		}
		
		// A headline deleted from the database after it was queued is skipped, with mResult left
		// false.
		final boolean ISEXIST = mManager.isHeadlineExist(mHeadline.getId());
		if ( !ISEXIST ) {
			Debugger.printError("headline " + mHeadline.getTitle() + "(" + mHeadline.getId() + ") is not existed.");
			changCompleteState(true);
			return;
		}
		
		final int HEADLINE_ID = mHeadline.getId();
		
		// Example: a page stored 11 hours ago gives 39,600,000 ms, more than MIN_DOWNLOAD_DELAY,
		// so it is fetched again. One stored 2 hours ago is kept unless its file is missing.
		final long DOWNTIME = mManager.getPredownTime(HEADLINE_ID);
		final long NOWTIME = System.currentTimeMillis();
		final File FILE = new File("/sdcard/rssreader/predown/" + mHeadline.getId() + "/" + mHeadline.getId() + ".html");
		if ( !FILE.exists() || NOWTIME - DOWNTIME > MIN_DOWNLOAD_DELAY ) {
			final boolean success = downloadHTML(mHeadline.getHeadlineURL(), false);
			if ( success ) {
				long newTime = System.currentTimeMillis();
				// The predown time is recorded only on success, so a failed fetch is retried on
				// the next pass whatever its age.
				mManager.setPredownTime(HEADLINE_ID, newTime);
				mResult = true;
			}
			//--> Delay for a while
			ThreadUtil.sleepWithOutException(DELAY_AFTER_TASK);
		}
		
		changCompleteState(true);
	}
	
	/**
	 * With isTextOnly, the response body is saved as it is to predown/<id>.html, outside the
	 * per-headline folder. Otherwise the page is parsed, its images saved and its links rewritten
	 * before it is written to predown/<id>/<id>.html. run() passes false.
	 */
	private boolean downloadHTML(String url, boolean isTextOnly) {
		final boolean RESULT;
		
		if ( isTextOnly ) {
			//--> just down the html context
			RESULT = downFile(url, "/sdcard/rssreader/predown/" + mHeadline.getId() + ".html");
			
		} else {
			//--> get the html and down the images in html file
			final EntityUtils.HtmlContent CONTENTINFO = getHtmlContent(url);
			final String HTMLCONTENT = CONTENTINFO.data;
			final String CHARSET = CONTENTINFO.charset;
			if ( HTMLCONTENT.length() == 0 ) {
				// A failed fetch keeps the stored page and is not recorded.
				return false;
			}
			
			// scan_pos marks how far HTMLCONTENT has been copied into new_html. Each match copies
			// the text up to its src value and then the replacement.
			int scan_pos = 0;
			int pic_count = 0;
			String new_html = "";
			final Pattern PATTERN = HtmlUtil.createAttrGettrtPattern("img", "src");
			final Matcher MATCHER = PATTERN.matcher(HTMLCONTENT);
			
			while ( MATCHER.find() ) {
				final int REPLACE_START = MATCHER.start(1);
				final int REPLACE_END = MATCHER.end(1);
				final String LINKPATHORGI = trimString(MATCHER.group(1), "\"|'");
				pic_count++;
				// Images are numbered by order of appearance from 1, and each src value is
				// replaced by the quoted local name. For example, the third img becomes "3.jpg"
				// and is saved as predown/<id>/3.jpg. The replacement is made even when no
				// absolute URL is produced or the download fails.
				final String LINKPATHNEW = pic_count + ".jpg";
				new_html += HTMLCONTENT.substring(scan_pos, REPLACE_START) + '"' + LINKPATHNEW + '"';
				scan_pos = REPLACE_END;
				// Relative sources are resolved against the page URL. An empty result skips only
				// the download.
				final String IMAGE_URL = HtmlUtil.getAbsolutePath(url, LINKPATHORGI);
				if ( !TextUtil.isEmpty(IMAGE_URL) ) {
					final String IMAGE_PATH = "/sdcard/rssreader/predown/" + mHeadline.getId() + "/" + LINKPATHNEW;
					// The result is ignored, so a failed image download does not fail the page.
					downFile(IMAGE_URL, IMAGE_PATH);
				}
			}
			
			// Copies the text after the last match, or the whole page when no img was matched.
			new_html += HTMLCONTENT.substring(scan_pos);
			new_html = convertLinkToAbsolute(new_html, url);
			final String HEADLINE_PATH = "/sdcard/rssreader/predown/" + mHeadline.getId() + "/" + mHeadline.getId() + ".html";
			// The page is re-encoded with the charset reported when it was fetched. A null charset
			// falls back to the platform default in writeToFile.
			RESULT = writeToFile(HEADLINE_PATH, new_html, CHARSET);
		}

		return RESULT;
	}
	
	/**
	 * Creates missing parent folders and overwrites path. Any failure, including an unknown
	 * charset name, yields false with nothing logged.
	 */
	private boolean writeToFile(String path, String data, String charset) {
		boolean result = false;
		FileOutputStream out = null;
		try {
			new File(path).getParentFile().mkdirs();
			out = new FileOutputStream(path);
			if ( charset != null ) {
				out.write(data.getBytes(charset));
			} else {
				out.write(data.getBytes());
			}
			out.flush();
			result = true;
		} catch (Exception e) {
		} finally {
			try {
				out.close();
			} catch (Exception e2) {
			}
		}
		
		return result;
	}

	/**
	 * Replaces each a href value with its absolute form from HtmlUtil.getAbsolutePath, inserted as
	 * returned with no quotes added. It copies the text with the same scan_pos method as the image
	 * pass in downloadHTML.
	 */
	private String convertLinkToAbsolute(String html, String httpURL) {
		int scan_pos = 0;
		String new_html = "";
		final Pattern PATTERN = HtmlUtil.createAttrGettrtPattern("a", "href");
		final Matcher MATCHER = PATTERN.matcher(html);
		
		while ( MATCHER.find() ) {
			final int REPLACE_START = MATCHER.start(1);
			final int REPLACE_END = MATCHER.end(1);
			final String LINKPATHORGI = trimString(MATCHER.group(1), "\"|'");
			final String LINKPATHNEW = HtmlUtil.getAbsolutePath(httpURL, LINKPATHORGI);
			new_html += html.substring(scan_pos, REPLACE_START) + LINKPATHNEW;
			scan_pos = REPLACE_END;
		}
		new_html += html.substring(scan_pos);
		return new_html;
	}

	@SuppressWarnings("deprecation")
	private EntityUtils.HtmlContent getHtmlContent(String url) {
		
		// A null fetch result becomes empty data, which downloadHTML treats as a failure.
		EntityUtils.HtmlContent result = HtmlUtil.getHtmlContent(url);
		
		if ( result == null ) {
			result = new EntityUtils.HtmlContent();
			result.data = "";
		}
		
		return result;
	}
	
	/**
	 * Streams one URL's response body straight to path and returns true once it is written. Any
	 * exception is logged and gives false.
	 */
	@SuppressWarnings("deprecation")
	private boolean downFile(String url, String path) {
		
		final String HTMLURL = encodeURL(url);
		
		HttpGet get = null;
		HttpEntity entity = null;
		FileOutputStream out = null;
		boolean result = false;
		
		try {
			final File FILE_FOLDER = new File(path).getParentFile();
			// A file that holds the folder's name is deleted so the folder can be created.
			if ( FILE_FOLDER.isFile() ) FILE_FOLDER.delete();
			if ( !FILE_FOLDER.exists() ) FILE_FOLDER.mkdirs();

			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			get = new HttpGet(HTMLURL);
			// Connecting and reading both time out after 8000 ms, so a stalled server fails this
			// one file instead of blocking the thread indefinitely.
			defaultHttpClient.getParams().setIntParameter("http.connection.timeout", 8000);
			defaultHttpClient.getParams().setIntParameter("http.socket.timeout", 8000); 
			HttpResponse response = defaultHttpClient.execute(get);
			entity = response.getEntity();
			out = new FileOutputStream(path);
			entity.writeTo(out);
			out.flush();
			result = true;
		} catch (Exception e){
			Debugger.print("Failed to down '" + HTMLURL + "' to '" + path + "'.");
		} finally {
			// Cleanup runs on both paths: the entity is consumed, the file closed and the request
			// aborted to release the connection. Each step is guarded so that one failure does not
			// skip the rest.
			try {
				if ( entity != null ) {
					entity.consumeContent();
				}
			} catch (Exception e) {
			}
			try {
				if ( out != null ) {
					out.close();
				}
			} catch (Exception e) {
			}
			try {
				if ( get != null ) {
					get.abort();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	
	/**
	 * Trims whitespace. Then, if a quote from charsInRegex is later followed by the same quote, it
	 * returns the text between the first such quote and its last repeat. For example, " 'a/b.png'
	 * " gives a/b.png, and a value without a matching pair is returned just trimmed.
	 */
	private static String trimString(String str, String charsInRegex) {
		String result = str.trim();
		final Pattern PATTERN = Pattern.compile("(" + charsInRegex + ")(.*)\\1");
		Matcher m = PATTERN.matcher(result);
		if ( m.find() ) {
			result = m.group(2);
		}
		return result;
	}
	
	private static String encodeURL(String url) {
		// Only spaces are escaped; other characters reach HttpGet unchanged.
		return url.replace(" ", "%20");
	}
	
	/**
	 * The lock is held from the start of run until completion, so get() waits for the result.
	 */
	private void changCompleteState(boolean isCompleted) {
		// false takes the lock and true releases it. ReentrantLock.unlock must come from the
		// owning thread, so both calls for one run must happen on the thread executing run().
		if (!isCompleted) {
			mCompleteLock.lock();
		}
		mIsCompleted  = isCompleted;
		if (isCompleted) {
			mCompleteLock.unlock();
		}
	}

}

/*
 * Fetches an RSS or Atom feed over HTTP, parses it with ROME and passes the resulting SyndFeed to
 * a subclass through onGetChannelInfo. Subclasses supply the URL, credentials, context and channel
 * ID through the protected setters before the work runs. onWorking then calls createXmlReader,
 * which gets an authenticated HTTP entity and may ask an OnNeedAuthListener once for new
 * credentials. SUCCESS is sent only when the subclass hook returns true, and reader or parse
 * failures are reported as ERROR_INVALID_RSS.
 */
package com.velnorel.android.rss.service;

import android.content.Context;

import com.android.util.FileUtil;
import com.android.util.TextUtil;
import com.velnorel.android.googlereader.model.exception.AuthenticationException;
import com.velnorel.android.rss.db.dao.Configer;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.debug.TimingLogger;
import com.velnorel.android.rss.util.Authentication;
import com.velnorel.android.rss.util.SystemUtil;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;

public abstract class AbstractChannelOnlineContorller extends BaseController {
	/**
	 * Extra attempts after the first: the loop in createXmlReader runs with i from 0 to 2, so it
	 * makes at most three requests.
	 */
	private int MAX_RETRY_TIME = 2;

	/**
	 * Called when the server rejects the current credentials; onAuth returns a map read with
	 * KEY_USERNAME and KEY_PASSWORD, or null to keep the old values.
	 */
	public interface OnNeedAuthListener {
		public String KEY_USERNAME = "username";
		public String KEY_PASSWORD = "password";

		HashMap<String, String> onAuth(int id, String url);
	}

	private String mFeedXmlAddr = null;
	private SyndFeedInput mInput = null;
	private XmlReader mReader = null;
	private SyndFeed mFeed = null;

	private OnNeedAuthListener mOnNeedAuthListener = null;
	private String mUserName = "";
	private String mPassword = "";
	private boolean mGetTitleOnly = false;
	private String mChannelID = "";
	private Context mContext = null;

	public String getChannelURL() {
		return mFeedXmlAddr;
	}

	// "feed:" addresses are rewritten to "http:"
	protected AbstractChannelOnlineContorller(String url, String username,
			String password) {
		if (url != null) {
			if (url.toLowerCase().startsWith("feed:")) {
				int n = url.indexOf(":");
				mFeedXmlAddr = "http" + url.substring(n);
			} else {
				mFeedXmlAddr = url;
			}
		} else {
			mFeedXmlAddr = url;
		}

		mUserName = username;
		mPassword = password;
	}

	public void setOnNeedAuthListener(OnNeedAuthListener listener) {
		mOnNeedAuthListener = listener;
	}

	protected abstract boolean onGetChannelInfo(SyndFeed feed, String user,
			String pass);

	protected void setChannelURL(String url) {
		mFeedXmlAddr = url;
	}

	protected void setGetTitleOnly(boolean bool) {
		mGetTitleOnly = bool;
	}

	protected void setDefaultName(String username) {
		mUserName = username;
	}

	protected void setDefaultPass(String pass) {
		mPassword = pass;
	}

	protected void setRefreshChannelID(String id) {
		mChannelID = id;
	}

	protected void setAPPContext(Context c) {
		mContext = c;
	}

	private String mChannelDes = "";

	protected void setDes(String des) {
		mChannelDes = des;
	}

	@Override
	protected void onCanceled() {
		// Runs on its own thread so cancelWork returns without waiting for the close; closing the
		// reader while build is reading it can make build throw, and that error result is dropped
		// because the cancel flag is already set.
		new Thread() {
			@Override
			public void run() {
				try {
					mInput = null;
					mReader.close();
					mReader = null;
					mFeed = null;
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@Override
	protected void onWorking() {
		// A null URL skips all work and sends no result.
		if (mFeedXmlAddr != null) {
			TimingLogger timer = new TimingLogger("Pasrsing RSS");
			timer.setTitle(mFeedXmlAddr);
			mReader = createXmlReader();
			// createXmlReader returns null when no entity was fetched or the reader could not be
			// built, and that is reported the same way as a malformed feed.
			if (mReader == null) {
				notifyResult(ResultWrapper.ERROR_INVALID_RSS);

			} else {
				timer.addSplit("create reader");

				try {
					mInput = new SyndFeedInput();
					mInput.setXmlHealerOn(false);// illegal XML makes the build fail
					mFeed = mInput.build(mReader);
					timer.addSplit("build feed");
					// When the hook returns false, no result is sent here, so the subclass must
					// report its own failure; a cancel during build also skips SUCCESS.
					if (!isCanceled() && onGetChannelInfo(mFeed, mUserName, mPassword)) {
							notifyResult(ResultWrapper.SUCCESS);
					}
					timer.addSplit("Get Channel info");
					timer.dumpToLog();
				} catch (OutOfMemoryError e) {
					Debugger.print(e);
					notifyResult(ResultWrapper.ERROR_INVALID_RSS);
				} catch (Exception e) {
					Debugger.print(e);
					notifyResult(ResultWrapper.ERROR_INVALID_RSS);
				} finally {
					if (mReader != null) {
						try {
							mReader.close();
						} catch (IOException e) {
						}
					}
					// Removes any app-private copy named after the refresh channel ID, whether the
					// parse succeeded or failed.
					if (mContext != null) {
						try {
							mContext.deleteFile(mChannelID + ".xml");
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	private XmlReader cutXMLReader(XmlReader reader, boolean titleOnly) {
		Pattern itemStartPattern = Pattern.compile("<item\\s*>",
				Pattern.CASE_INSENSITIVE);
		Pattern itemEndPattern = Pattern.compile("</item>",
				Pattern.CASE_INSENSITIVE);
		StringBuilder info = new StringBuilder();
		char[] chars = null;
		int readCount = 0;
		int itemCount = 0;
		int maxItem = Configer.getHeadlinePerChannel();
		Matcher itemMacher = null;

		int pos = 0;
		try {
			chars = new char[4096];
			while ((readCount = reader.read(chars)) >= 0 && itemCount < maxItem) {

				String buf = new String(chars);
				itemMacher = itemEndPattern.matcher(buf);
				FileUtil.writeText("/sdcard/xxx/" + itemCount, buf);
				for (; itemMacher.find() && itemCount < maxItem; itemCount++)
					;

				info.append(chars, 0, readCount);

				if (titleOnly && buf.toLowerCase().indexOf("<item>") >= 0) {
					break;
				}

				Debugger.print("item count:" + itemCount);
				chars = new char[4096];
			}

			reader.close();
		} catch (IOException e) {
			Debugger.print(e);
			return null;
		}

		if (info.length() > 0) {
			if (titleOnly) {
				pos = info.toString().toLowerCase().indexOf("<item>");
			} else {
				itemMacher = itemEndPattern.matcher(info);
				itemCount = 0;
				while (itemMacher.find() && itemCount < maxItem) {
					itemCount++;
					pos = itemMacher.end();
				}
			}

			if (pos < 0)
				pos = info.length();

			try {

				FileUtil.writeText("/sdcard/ttt", info.toString());
				return new XmlReader(new ByteArrayInputStream(info.substring(0,
						pos).getBytes(reader.getEncoding())));
			} catch (IOException e) {
				Debugger.print(e);
			}
		}

		return null;
	}

	/**
	 * Loops while the entity is null, making up to MAX_RETRY_TIME + 1 attempts. On the first
	 * AuthenticationException the listener is asked for credentials and the loop continues with
	 * them. A second auth failure, or an empty user name or password after asking, stops it. For
	 * example, an auth failure on try 0 followed by credentials from the listener leads to try 1
	 * using those credentials.
	 */
	private XmlReader createXmlReader() {
		TimingLogger timer = new TimingLogger("create XML Reader");
		InputStream rss = null;
		HttpEntity entity = null;
		XmlReader reader = null;
		boolean bGettedAuth = false;

		for (int i = 0; entity == null && i <= MAX_RETRY_TIME; i++) {
			Debugger.print("getting entity, time: " + i);

			try {
				entity = Authentication.getAuthedEntity(mUserName, mPassword,
						mFeedXmlAddr,
						SystemUtil.GetDefaultSystemProxy(mContext));
			} catch (AuthenticationException e) {
				Debugger.print("auth fail");

				// fail on the first time, then ask for credentials
				if (bGettedAuth) {
					break;
				} else {
					// get username and password from the listener
					HashMap<String, String> authMap = mOnNeedAuthListener
							.onAuth(getID(), mFeedXmlAddr);
					if (authMap != null) {
						// The new credentials stay in the fields, so onWorking passes them to
						// onGetChannelInfo, where the add controller stores them with the channel.
						mUserName = authMap
								.get(OnNeedAuthListener.KEY_USERNAME);
						mPassword = authMap
								.get(OnNeedAuthListener.KEY_PASSWORD);
					}
					bGettedAuth = true;

					if (TextUtil.isEmpty(mUserName)
							|| TextUtil.isEmpty(mPassword)) {

						break;
					}

				}

			}
		}

		timer.addSplit("create http entity");

		if (entity == null) {
			reader = null;
		} else {
			// Any failure here leaves reader null, which onWorking reports as ERROR_INVALID_RSS.
			try {
				rss = entity.getContent();

				// Passing the HTTP Content-Type lets ROME's XmlReader use its charset when
				// choosing the decoding; without the header it detects the encoding from the
				// stream alone.
				String contentType = entity.getContentType() != null
						? entity.getContentType().getValue() : null;
				if (contentType != null) {
					reader = new XmlReader(rss, contentType);
				} else {
					reader = new XmlReader(rss);
				}

				timer.addSplit("build reader");
				timer.dumpToLog();
			}catch(Exception e)
			{e.printStackTrace();}

		}

		return reader;
	}

	private InputStream createGoogleReaderInputStream(InputStream googlename,
			Context context, String channelID) {
		FileInputStream googleinput = null;
		try {
			String addhead = "<?xml version='1.0' encoding='utf-8' ?><?xml-stylesheet type='text/xsl' href='/rss.xsl' version='1.0'?>";
			byte[] b = new byte[1024];

			int temp;
			FileOutputStream out = context.openFileOutput(channelID + ".xml",
					Context.MODE_PRIVATE);
			out.write(addhead.getBytes()); // add head to xml file
			while ((temp = googlename.read(b)) != -1) {
				out.write(b, 0, temp);
			}
			out.flush();
			out.close();
			googlename.close();
			googleinput = context.openFileInput(channelID + ".xml");
		} catch (Exception e) {
		}
		return googleinput;

	}
}

package com.velnorel.android.rss.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.util.TextUtil;
import com.velnorel.android.rss.R;
import com.velnorel.android.rss.db.dao.HeadlineManager;
import com.velnorel.android.rss.debug.Debugger;
import com.velnorel.android.rss.util.ViewUtil;

import java.util.ArrayList;

public class MyWebViewActivity extends Activity {

	/**
	 * Static, so a recreated activity reuses the loaded page instead of starting over.
	 */
	private static WebView mWebView = null;
	private String mUrl = "";
	private int mChannelId = 0;
	private ArrayList<Integer> mPreDownloadID = null;
	private int mCurrentClickHeadlineItemID = 0;
	/**
	 * Index into mPreDownloadID of the headline shown; public and static, so all instances share
	 * it.
	 */
	public static int mCurrentPosition = 0;
	/**
	 * Created on the UI thread, so runnables posted to it from the loader thread run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	private HeadlineManager mHeadlineManager = null;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only Back key-down sets a result; every event still goes on to the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A headline that is not in the list (position -1) is not handed back.
			if (mPreDownloadID == null || mPreDownloadID.size() == 0
					|| mCurrentPosition < 0 || mCurrentPosition >= mPreDownloadID.size()) {
				return super.dispatchKeyEvent(event);
			}
			// The extra keeps the key "current_position" but holds the headline id, not the index.
			Intent i = new Intent(this, HeadlineActivity.class);
			// id of the headline currently shown
			i.putExtra("current_position", mPreDownloadID.get(mCurrentPosition));
			
			// hand the current headline back to the caller
			this.setResult(Activity.RESULT_OK, i);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		mHeadlineManager = new HeadlineManager(this);
		// Inflated with no parent; the container inside it takes the shared WebView below.
		View mainView = LayoutInflater.from(this).inflate(R.layout.webview, null);
		
		// A reused WebView is removed from the previous instance's layout before it is added
		// again.
		if(null != MyWebViewActivity.mWebView){
			ViewParent viewParent = mWebView.getParent();
			if(viewParent != null && viewParent instanceof ViewGroup){
				((ViewGroup)viewParent).removeView(mWebView);
			}
		}else{
			MyWebViewActivity.mWebView = new WebView(this);
		}
		
		ViewGroup webViewContainer = (ViewGroup)mainView.findViewById(R.id.webview_container);
		webViewContainer.addView(mWebView, ViewUtil.createGroupFillFill());
		
		try{
			this.setContentView(mainView);
		}catch(Exception e){
			this.finish();
		}
		
		// The row holding the Previous and Next buttons.
		final LinearLayout ly = (LinearLayout) findViewById(R.id.pre_down);
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			String uriTmp1 = extra.getString("headline_url");
			// A non-empty "headline_url" means a pre-downloaded headline with list navigation;
			// otherwise the columns url is shown without buttons.
			if (!"".equals(uriTmp1) && uriTmp1 != null) {
				mUrl = uriTmp1;
				final Button pre = (Button) findViewById(R.id.down_previous);
				final Button next = (Button) findViewById(R.id.down_next);
				mChannelId = extra.getInt("_id");
				mCurrentClickHeadlineItemID = extra.getInt("headlineId");
				// Marked read as soon as it is opened, before the id list loads.
				mHeadlineManager.setReadMark(mCurrentClickHeadlineItemID, true);
				if (mUrl == null) {
					finish();
				}

				// Loads the id list off the UI thread, then posts the button update back to it.
				new Thread() {

					@Override
					public void run() {
						mPreDownloadID = mHeadlineManager.listPreHeadlineID(mChannelId);
						if (mPreDownloadID.size() > 0) {
							// indexOf gives -1 when the clicked id is not in the list.
							mCurrentPosition = mPreDownloadID.indexOf(Integer.valueOf(mCurrentClickHeadlineItemID));
						}
						// The button state is set after the list loads, because setButtonEnable
						// reads the list size.
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								public void run() {
									setButtonEnable(pre, next);
								}
							});
						}
					}

				}.start();

				pre.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Nothing to move to until the id list has loaded.
						if (mPreDownloadID == null || mPreDownloadID.size() <= 0) {
							return;
						}
						// At position 0 there is nothing before it. At -1, from an id not in the
						// list, Previous does nothing.
						if (mCurrentPosition <= 0
								|| mCurrentPosition > mPreDownloadID.size()) {
							return;
						}
						// Example: position 1 of three ids moves to 0, Previous is disabled, and
						// the id at index 0 loads.
						mCurrentPosition--;
						setButtonEnable(pre, next);
						int preID = mPreDownloadID.get(mCurrentPosition);
						mCurrentClickHeadlineItemID = preID;
						Uri predownURI = Uri
								.withAppendedPath(
										Uri
												.parse("content://com.velnorel.provider.AndroidRSSReader.predown"),
										new StringBuilder().append(preID).append("/").append(preID).append(
												".html").toString());
						mHeadlineManager.setReadMark(mCurrentClickHeadlineItemID, true);
						updateClient(predownURI.toString());
					}

				});

				next.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Nothing to move to until the id list has loaded.
						if (mPreDownloadID == null || mPreDownloadID.size() <= 0) {
							return;
						}
						// Stops at the last index. From -1, Next moves to index 0, the first
						// listed headline.
						if (mCurrentPosition >= mPreDownloadID.size() - 1) {
							return;
						}
						// The new position is set before setButtonEnable reads it.
						mCurrentPosition++;
						setButtonEnable(pre, next);
						int preID = mPreDownloadID.get(mCurrentPosition);
						mCurrentClickHeadlineItemID = preID;
						Uri predownURI = Uri
								.withAppendedPath(
										Uri
												.parse("content://com.velnorel.provider.AndroidRSSReader.predown"),
										new StringBuilder().append(preID).append("/").append(preID).append(
												".html").toString());
						mHeadlineManager.setReadMark(mCurrentClickHeadlineItemID, true);
						updateClient(predownURI.toString());
					}

				});

			} else {
				ly.setVisibility(LinearLayout.GONE);
				mUrl = extra.getString("headline_columns_url");
				if (mUrl == null) {
					finish();
				}
			}
		}

		mWebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final boolean isUrl;
				// toLowerCase makes the scheme check case-insensitive.
				if (url.toLowerCase().startsWith("content://")) {
					Debugger.print(url);
					isUrl = false;
				} else {
					// updateClient also sets mUrl and hides the button row for a non-content url.
					if (url != null) {
						updateClient(url);
					}
					if ((view == null) || (TextUtil.isEmpty(url))) {
						isUrl = false;
					} else {
						WebView.HitTestResult rel = null;
						try {
							rel = view.getHitTestResult();
						} catch (Exception e) {
							// a failed hit test is treated as no result
							Debugger.print(e);
						}
						// Without a hit result the navigation counts as not a link tap.
						if (rel == null) {
							isUrl = false;
						} else {
							// All four anchor types get the same handling.
							switch (rel.getType()) {
							case WebView.HitTestResult.ANCHOR_TYPE:
								updateClient(url);
								isUrl = true;
								break;
							case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
								updateClient(url);
								isUrl = true;
								break;
							case WebView.HitTestResult.SRC_ANCHOR_TYPE:
								updateClient(url);
								isUrl = true;
								break;
							case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
								updateClient(url);
								isUrl = true;
								break;
							default:
								isUrl = false;
							}
						}
					}
				}
				// True means the app handled the url; false lets the WebView load it.
				return isUrl;
			}

		});
		
        // A reused WebView may already be fully loaded, so the progress bar starts hidden in that
        // case.
        if (mWebView != null && mWebView.getProgress() >= 100) {
            setProgressBarVisibility(false);
        } else {
            setProgressBarVisibility(true);
        }
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {				
				// WebView progress 0 to 100 is scaled to the window's 0 to 10000 range, so 60
				// gives 6000.
				MyWebViewActivity.this.setProgress(newProgress*100);
				MyWebViewActivity.this.setTitle(view.getTitle());
				ViewUtil.showWindowTitle(MyWebViewActivity.this);
				// At 100 the progress bar is hidden and ViewUtil.hideWindowTitle is called, after
				// showWindowTitle ran on every update.
				if(newProgress >= 100){
					MyWebViewActivity.this.setProgressBarVisibility(false);
					ViewUtil.hideWindowTitle(MyWebViewActivity.this);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		
		updateClient(mUrl);
	}

	/**
	 * Disables Next at the last index and Previous at index 0. With three ids at index 2, Next is
	 * off and Previous on. Position -1 leaves both enabled. Callers must have a non-null
	 * mPreDownloadID.
	 */
	private void setButtonEnable(Button previousButton, Button nextButton) {
		if (previousButton == null || nextButton == null) {
			return;
		}
		if (mCurrentPosition == mPreDownloadID.size() - 1) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
		if (mCurrentPosition == 0) {
			previousButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The current headline and url are written into the intent extras, which onCreate reads
		// again when the activity is recreated.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// A non-null id list marks the pre-downloaded mode, so the headline keys are written;
			// otherwise only the columns url is written.
			if (mPreDownloadID != null) {
				extra.putInt("headlineId", mCurrentClickHeadlineItemID);
				extra.putString("headline_url", mUrl);
			} else {
				extra.putString("headline_columns_url", mUrl);
			}
			// putExtras writes the changed bundle back into the intent.
			getIntent().putExtras(extra);
		}
		super.onSaveInstanceState(outState);

	}

	private void updateClient(String url) {
		mUrl = url;
		if (url != null) {
			View buttonGroup = MyWebViewActivity.this.findViewById(R.id.pre_down);
			if (url.toLowerCase().startsWith("content://")) {
				if(buttonGroup != null){
					buttonGroup.setVisibility(View.VISIBLE);
				}
			} else {
				if(buttonGroup != null){
					buttonGroup.setVisibility(View.GONE);
				}
			}
			// A url already shown is not reloaded; only the title is refreshed.
			if ((mWebView != null) && !url.equals(mWebView.getUrl())) {
				MyWebViewActivity.this.setTitle(getString(R.string.webview_title));
				// An unfinished load is stopped before the new one starts.
				if (mWebView.getProgress() < 100) {
					mWebView.stopLoading();
				}
				mWebView.loadUrl(url);
			} else if (mWebView != null) {
				MyWebViewActivity.this.setTitle(mWebView.getTitle());
			}
		}

	}

}

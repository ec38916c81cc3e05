/*
 * Shows a full-screen WebView and drives the window's progress bar while a page loads. loadUrl
 * starts the load and posts a message with value 0. The handler then keeps reposting the view's
 * current progress until it reaches 100.
 */
package com.android.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;

/**
 * WebView
 * 
 *
 */
public class WebViewerActivity extends BaseActivity {

	private WebView mWebView;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// 网页的加载到加载完成的处理过程
			if (msg.what < 100) {
				// 轮询WebView的加载进度
				WebViewerActivity.this.setProgress(msg.what * 100);
				// The window progress runs from 0 to 10000, hence percent times 100: 40 shows as
				// 4000.
				sendMessage(obtainMessage(WebViewerActivity.this.mWebView.getProgress()));
			}

			// 加载完成，关闭进度条
			if (msg.what == 100) {
				setProgress(msg.what * 100);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// 显示进度状态
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// The progress feature is requested just above, before content is set, as the window
		// requires.
		setContentView(mWebView = new WebView(this));
	}

	/**
	 * 加载页面
	 * 
	 * @param url
	 *            访问地址
	 */
	protected void loadUrl(final String url) {
		mWebView.loadUrl(url);
		mHandler.sendMessage(mHandler.obtainMessage(0));
	}
}

/*
 * Watches page loads in a DocWebView. When the page at the base DP address finishes without the
 * frame reporting success, it schedules a delayed recover call on the web view. onPageStarted
 * rearms a flag so checkDpLoad acts once per load. retryCount grows with each attempt until a
 * successful load resets it. Load errors are only logged.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sdk.mobile.live.URLConstant;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class DocWebViewClient extends WebViewClient {
	private DocWebView webView;
	private int retryCount = 0;
	private boolean loadFinished = false;
	/**
	 * Delay in milliseconds before each recovery attempt; attempts past the end reuse the last
	 * entry.
	 */
	private int[] retryDelays = {3000, 3000, 3000, 3000, 4000};

	public DocWebViewClient(DocWebView webView) {
		super();
		this.webView = webView;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		ELog.i("DocWebViewClient", "onPageStarted...");
		loadFinished = false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		ELog.i("DocWebViewClient", "...onPageFinished...");

		// 检查dp是否加载
		checkDpLoad(url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		String threadName = Thread.currentThread().getName();
		ELog.d(DocWebViewClient.class, "onReceivedError thread:" + threadName);
		if (Build.VERSION.SDK_INT < 23) {
			ELog.e("DocWebViewClient", "onReceivedError< 23: error, ErrorCode：" + errorCode + " Description：" + description);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		super.onReceivedError(view, request, error);
		String threadName = Thread.currentThread().getName();
		ELog.d(DocWebViewClient.class, "onReceivedError thread:" + threadName);
		if (Build.VERSION.SDK_INT >= 23) {
			ELog.e("DocWebViewClient", "onReceivedError Build.VERSION.SDK_INT > 23: error, ErrorCode = " + error.getErrorCode() + " Description " + error.getDescription());
			if (error.getErrorCode() != -2 && error.getErrorCode() != -8) {//忽略这两种错误
				error.getErrorCode();
			}
		}
	}

	/**
	 * Dropping the web view makes pending retries and later checkDpLoad calls return early.
	 */
	public void release(){
		webView = null;
		retryCount = 0;
	}

	/**
	 * Acts only on the first call after onPageStarted, since it sets loadFinished at once. While
	 * the web view is held, it clears dpFrameIsLoading before looking at the URL. Only URLs
	 * starting with BASE_DP_URL lead to a reset or a retry.
	 */
	void checkDpLoad(String url) {
		ELog.i("DocWebViewClient", "check dp load:loadFinished:" + loadFinished);
		if (loadFinished) {
			return;
		}
		loadFinished = true;
		if(webView == null){
			ELog.i("DocWebViewClient", "webview has release");
			return;
		}
		webView.dpFrameIsLoading = false;
		if (TextUtils.isEmpty(url)) {
			Log.e("DocWebViewClient", "checkDpLoad url is null");
			return;
		}
		if (url.startsWith(URLConstant.BASE_DP_URL)) {
			if (webView.dpFrameLoadSuccess) {
				retryCount = 0;
			} else {
				tryRecoverDp();
			}
		}
	}

	private void tryRecoverDp() {
		if (webView == null) {
			ELog.e("DocWebViewClient", "tryRecoverDp failed. webView is null");
			return;
		}
		// The index is clamped to the last delay: retryCount 0 waits 3000 ms, while retryCount 4
		// or more, for example 7, waits 4000 ms.
		int index = retryCount;
		if (index >= retryDelays.length) {
			index = retryDelays.length - 1;
		}
		retryCount ++;
		int delayed = retryDelays[index];
		ELog.i("DocWebViewClient", "start try:" + retryCount);
		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Both conditions are checked again when the delay expires, because release may
				// have nulled the web view or the frame may have loaded in the meantime.
				if (webView == null) {
					return;
				}
				if (webView.dpFrameLoadSuccess) {
					return;
				}
				ELog.i("DocWebViewClient", "try to recover dp. times:" + retryCount);
				webView.recover();
			}
		}, delayed);
	}
}

/*
 * Receives page events from a Tencent X5 web view that shows a document. Console output, confirm
 * dialogs and script timeouts are logged, then passed to the default handling. When loading
 * completes, it gives the page's current URL to the paired view client's load check and turns the
 * document view white.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.graphics.Color;
import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

class DocWebChromeClient extends WebChromeClient {
	private final static String TAG = DocWebChromeClient.class.getSimpleName();
	private DocWebView webView;
	private final DocWebViewClient webViewClient;

	public DocWebChromeClient(DocWebView webView, DocWebViewClient webViewClient) {
		this.webView = webView;
		this.webViewClient = webViewClient;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		ELog.d(TAG, "onConsoleMessage:" + message.message());
		return super.onConsoleMessage(message);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		Log.e(TAG, "Chrome Client onJsConfirm");
		return super.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsTimeout() {
		Log.e(TAG, "Chrome Client onJsTimeout");
		return super.onJsTimeout();
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		Log.i(TAG, "Chrome Client onProgressChanged =" + newProgress);
		// Only the callback at full progress (100) runs the load check; a null view client skips
		// both the check and the background change.
		if (newProgress == 100 && null != webViewClient) {
			webViewClient.checkDpLoad(view.getUrl());
			webView.setBackgroundColor(Color.WHITE);
		}
	}
}

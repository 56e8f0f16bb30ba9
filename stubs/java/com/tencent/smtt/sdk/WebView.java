// Stand-in for Tencent X5's com.tencent.smtt.sdk.WebView (native X5 web core): a FrameLayout holding a system
// android.webkit.WebView child (getView()) that does the loading; the X5 clients are called from android.webkit
// clients installed on that child. Under Robolectric, ShadowWebView of getView() records the URLs and JS loaded.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

public class WebView extends FrameLayout {
    private final android.webkit.WebView webView;
    private final WebSettings settings;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new android.webkit.WebView(context);
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settings = new WebSettings(webView.getSettings());
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                if (webViewClient != null) {
                    webViewClient.onPageStarted(WebView.this, url, favicon);
                }
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                if (webViewClient != null) {
                    webViewClient.onPageFinished(WebView.this, url);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                if (webViewClient != null) {
                    webViewClient.onReceivedError(WebView.this, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
                                        final android.webkit.WebResourceError error) {
                if (webViewClient != null) {
                    // The android request is dropped, so this empty request carries no URL or
                    // frame data, unlike X5's WebResourceRequest, which exposes the failed
                    // request's URL.
                    webViewClient.onReceivedError(WebView.this, new WebResourceRequest() {
                    }, new WebResourceError() {
                        @Override
                        public int getErrorCode() {
                            return error.getErrorCode();
                        }

                        @Override
                        public CharSequence getDescription() {
                            return error.getDescription();
                        }
                    });
                }
            }
        });
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final android.webkit.ConsoleMessage message) {
                return webChromeClient != null && webChromeClient.onConsoleMessage(new ConsoleMessage() {
                    @Override
                    public String message() {
                        return message.message();
                    }
                });
            }

            @Override
            public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
                // The android JsResult is not passed on: this empty JsResult cannot confirm or
                // cancel the dialog, unlike X5's JsResult, which has confirm and cancel.
                return webChromeClient != null && webChromeClient.onJsConfirm(WebView.this, url, message, new JsResult() {
                });
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean onJsTimeout() {
                return webChromeClient == null || webChromeClient.onJsTimeout();
            }

            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                if (webChromeClient != null) {
                    webChromeClient.onProgressChanged(WebView.this, newProgress);
                }
            }
        });
    }

    /** The system web view that does the work. */
    public View getView() {
        // This is always the system android.webkit.WebView, while X5's getView() returns the X5
        // core's own view when that core is loaded.
        return webView;
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        webView.evaluateJavascript(script, resultCallback);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public void setRendererPriorityPolicy(int rendererRequestedPriority, boolean waivedWhenNotVisible) {
        webView.setRendererPriorityPolicy(rendererRequestedPriority, waivedWhenNotVisible);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void clearHistory() {
        webView.clearHistory();
    }

    @SuppressWarnings("deprecation")
    public void clearView() {
        webView.clearView();
    }

    @SuppressWarnings("deprecation")
    public void freeMemory() {
        webView.freeMemory();
    }

    public void destroy() {
        webView.destroy();
    }
}

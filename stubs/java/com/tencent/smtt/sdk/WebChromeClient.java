// Stand-in for Tencent X5's com.tencent.smtt.sdk.WebChromeClient (native X5 web core): the JS/UI callbacks,
// called by the WebView stand-in from the android.webkit.WebChromeClient it installs on its system web view.
package com.tencent.smtt.sdk;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsResult;

public class WebChromeClient {
    /** false: the message is not consumed, the web view logs it. */
    public boolean onConsoleMessage(ConsoleMessage message) {
        return false;
    }

    /** false: the web view shows its own confirm dialog. */
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return false;
    }

    /** true: a long-running script is stopped. */
    public boolean onJsTimeout() {
        return true;
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }
}

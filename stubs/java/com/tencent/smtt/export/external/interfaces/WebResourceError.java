// Stand-in for Tencent X5's com.tencent.smtt.export.external.interfaces.WebResourceError (native X5 web core):
// the error of a failed resource load, bridged from android.webkit.WebResourceError by the WebView stand-in.
package com.tencent.smtt.export.external.interfaces;

public abstract class WebResourceError {
    public abstract int getErrorCode();

    public abstract CharSequence getDescription();
}

// Stand-in for Tencent X5's com.tencent.smtt.export.external.interfaces.ConsoleMessage (native X5 web core):
// a JS console message, bridged from android.webkit.ConsoleMessage by the WebView stand-in.
package com.tencent.smtt.export.external.interfaces;

public interface ConsoleMessage {
    String message();
}

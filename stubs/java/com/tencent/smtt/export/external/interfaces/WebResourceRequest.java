// Stand-in for Tencent X5's com.tencent.smtt.export.external.interfaces.WebResourceRequest (native X5 web core):
// the request of a failed resource load, bridged from android.webkit by the WebView stand-in. The SDK uses it as a type.
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceRequest {
}

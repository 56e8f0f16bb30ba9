// Stand-in for Tencent X5's com.tencent.smtt.sdk.ValueCallback (native X5 web core): the callback of
// evaluateJavascript, the same contract as android.webkit.ValueCallback.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}

// Stand-in for Tencent X5's com.tencent.smtt.export.external.interfaces.JsResult (native X5 web core):
// the pending answer of a JS dialog, bridged from android.webkit.JsResult. The SDK uses it as a type.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
}

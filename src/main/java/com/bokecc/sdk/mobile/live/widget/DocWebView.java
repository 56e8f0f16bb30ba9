/*
 * Renders documents in a com.tencent.smtt WebView by driving a script framework loaded into the
 * page, with a native cover image laid over it while the size settles. Public calls such as
 * changePage, animationChange and setHistoryMeta do their work through a main-thread Handler.
 * Until the page script reports dpLoadComplete, they hold the newest page instruction, animation
 * and history meta in fields, and dpLoadComplete then replays them. Callbacks exposed to the page
 * through addJavascriptInterface post back to the same Handler and report outcomes to a
 * DocViewEventListener as integer indices. The current scale type decides how the view measures
 * itself and whether page sizes sent to the script are replaced with the view's own width and
 * height.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.ThreadUtils;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bridge callbacks run on whatever thread the page script calls from, so each one posts to handler
 * before touching the listener or the instruction fields; dpLoadComplete also sets
 * dpFrameLoadSuccess directly and again inside its posted task.
 */
public class DocWebView extends WebView {
    private static final int STATE_PAGE_CHANGE_IDLE = 0;
    private static final int STATE_PAGE_CHANGE_RUNNING = 1;
    private static final String TAG = DocWebView.class.getSimpleName();
    /**
     * Pending task that hides the cover; onSizeChanged replaces it on each cover resize, so only
     * the newest one acts.
     */
    private HideCoverRunnable delayedRunnable;
    /**
     * Image size from the latest page action or history entry; zero means unknown, which makes
     * calcSelfSize return null.
     */
    private int imageHeight;
    private int imageWidth;
    private boolean isDocFitWidth;
    private long latTime;
    /**
     * Overlay child added in initializeOptions; shown while a resize settles when showCover is
     * true.
     */
    private CoverView mCoverImage;
    private DocViewEventListener mDocViewListener;
    /**
     * Last page action as received or rebuilt from history, kept unscaled so transformInstruction
     * can derive a fresh instruction from it whenever the size or scale type changes.
     */
    private JSONObject originalPageAction;
    /**
     * Set to idle by the load, image and animation callbacks and by setPageChangeStateIdle; atomic
     * because some bridge callbacks write it off the main thread.
     */
    private AtomicInteger pageChangeState;
    private ResizeRunnable resizeAction;
    private DocView.TouchEventListener touchEventListener;
    private String mDpUrl = null;
    /**
     * Full pageChange script for the newest page; kept until dpImageLoadComplete clears it, so
     * dpLoadComplete and webviewReload can send it again.
     */
    private String currentPageJsInstruct = null;
    /**
     * Animation data waiting for the framework; cleared once doAnimationChange accepts it.
     */
    private String currentAnimationJsInstruct = null;
    /**
     * History meta held until the framework loads; dpLoadComplete resubmits it through
     * setHistoryMeta.
     */
    private String historyMeta = null;
    /**
     * Colour used for both the cover background and the page CSS; it goes through
     * Color.parseColor, so it must be in a format that method accepts.
     */
    private String backgroundColor = "#ffffff";
    /**
     * dpFrameLoadSuccess becomes true only through dpLoadComplete and false only in innerRelease;
     * dpFrameIsLoading keeps loadDpFramework and recover from starting a second load.
     */
    boolean dpFrameLoadSuccess = false;
    boolean dpFrameIsLoading = false;
    /**
     * When false, onInterceptTouchEvent claims every touch and onTouchEvent returns false without
     * passing the event on.
     */
    private boolean scrollable = true;
    /**
     * True when the latest page action or history entry has mode 0; selects the cover path in
     * onSizeChanged.
     */
    private boolean showCover = false;
    /**
     * Drives onMeasure, transformInstruction and transHistory; changed only through setScaleType.
     */
    private DocView.ScaleType mCurrentScaleType = DocView.ScaleType.CENTER_INSIDE;
    /**
     * Main-looper handler through which public calls and bridge callbacks serialise their work.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because checkWebViewAttach polls it from a background thread while
     * onAttachedToWindow writes it on the main thread.
     */
    private volatile boolean isAttachedWindow = false;
    private String historyPageChange = null;

    /**
     * The cancel flag turns an already posted task into a no-op even where it is not also removed
     * from the queue.
     */
    private class HideCoverRunnable implements Runnable {
        boolean cancelled = false;

        HideCoverRunnable() {
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            if (!this.cancelled && DocWebView.this.mCoverImage != null) {
                DocWebView.this.mCoverImage.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Asks the page to recalculate its layout unless cancelled; onSizeChanged cancels the previous
     * instance before posting a new one.
     */
    private class ResizeRunnable implements Runnable {
        boolean cancelled = false;

        ResizeRunnable() {
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            if (!this.cancelled) {
                DocWebView.this.evaluateJs("javascript:window.resize()");
            }
        }
    }

    /**
     * Called by the page script when an animation finishes loading; width and height are only
     * logged, and the listener gets index 1 on the main thread.
     */
    @JavascriptInterface
    public void dpAnimateComplete(int width, int height) {
        ELog.i(TAG, "JavascriptInterface dp dpAnimateLoadComplete:" + width + " height:" + height);
        this.handler.post(new Runnable() {
            public void run() {
                if (DocWebView.this.mDocViewListener != null) {
                    DocWebView.this.mDocViewListener.docLoadCompleteFailedWithIndex(1);
                }
            }
        });
    }

    /**
     * Reports index 5 to the listener on the main thread; the message is only logged.
     */
    @JavascriptInterface
    public void dpAnimateLoadError(String message) {
        this.handler.post(new Runnable() {
            public void run() {
                if (DocWebView.this.mDocViewListener != null) {
                    DocWebView.this.mDocViewListener.docLoadCompleteFailedWithIndex(5);
                }
            }
        });
        ELog.i(TAG, "JavascriptInterface dp dpAnimateLoadError:" + message);
    }

    /**
     * Marks the page change finished and, on the main thread, drops the pending page instruction
     * so a later framework reload does not resend a page already shown.
     */
    @JavascriptInterface
    public void dpImageLoadComplete(int width, int height) {
        ELog.i(TAG, "webview inner：width=" + getView().getWidth() + " height=" + getView().getHeight());
        ELog.i(TAG, "webview：width=" + getWidth() + " height=" + getHeight());
        ELog.i(TAG, "JavascriptInterface  dp ImageLoad Complete: width:" + width + " height:" + height);
        this.pageChangeState.set(STATE_PAGE_CHANGE_IDLE);
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.currentPageJsInstruct = null;
            }
        });
    }

    /**
     * Ends the page change as idle even on failure and reports index 4; currentPageJsInstruct
     * stays set, so the page is sent again if the framework reloads.
     */
    @JavascriptInterface
    public void dpImageLoadError(String message) {
        ELog.i(TAG, "JavascriptInterface dp dpImageLoadError:" + message);
        this.pageChangeState.set(STATE_PAGE_CHANGE_IDLE);
        this.handler.post(new Runnable() {
            public void run() {
                if (DocWebView.this.mDocViewListener != null) {
                    DocWebView.this.mDocViewListener.docLoadCompleteFailedWithIndex(4);
                }
            }
        });
    }

    /**
     * Replays what arrived before the framework was ready, in this order: history meta, page
     * instruction, pending animation, then the background colour on the cover and in the page CSS,
     * and finally reports index 0.
     */
    @JavascriptInterface
    public void dpLoadComplete() {
        this.dpFrameLoadSuccess = true;
        this.pageChangeState.set(STATE_PAGE_CHANGE_IDLE);
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.dpFrameLoadSuccess = true;
                ELog.i(DocWebView.TAG, "JavascriptInterface dp Load success. currentPageJsInstruct = null ?" + (DocWebView.this.currentPageJsInstruct == null));
                // setHistoryMeta posts its own task that stores the meta again from its argument,
                // so clearing the field right after does not lose it; that task runs after this
                // one and sees dpFrameLoadSuccess already true.
                if (DocWebView.this.historyMeta != null) {
                    DocWebView.this.setHistoryMeta(DocWebView.this.historyMeta);
                    DocWebView.this.historyMeta = null;
                }
                if (DocWebView.this.currentPageJsInstruct != null) {
                    // The stored javascript: URL is run through loadUrl here rather than through
                    // evaluateJs.
                    DocWebView.this.loadUrl(DocWebView.this.currentPageJsInstruct);
                }
                if (DocWebView.this.currentAnimationJsInstruct != null) {
                    // animationChange posts a further task, so the animation is sent after the CSS
                    // and listener call below.
                    DocWebView.this.animationChange(DocWebView.this.currentAnimationJsInstruct);
                }
                if (DocWebView.this.mCoverImage != null) {
                    DocWebView.this.mCoverImage.setBackgroundColor(Color.parseColor(DocWebView.this.backgroundColor));
                }
                // With the default colour the script receives the joined literals
                // background-color:#ffffff; plus an escaped newline, then display:inline-block;,
                // the same CSS that setBackgroundColor sends.
                DocWebView.this.loadUrl("javascript:window.setDocCss(\"background-color:" + DocWebView.this.backgroundColor + ";\\n" + "\" +\n" + "\"display:inline-block;\")");
                if (DocWebView.this.mDocViewListener != null) {
                    DocWebView.this.mDocViewListener.docLoadCompleteFailedWithIndex(0);
                }
            }
        });
    }

    /**
     * Null or empty input is ignored. From API 21 the script runs through evaluateJavascript with
     * no result callback; earlier versions load it as a javascript: URL. Synchronized, so
     * concurrent callers run one at a time.
     */
    private synchronized void evaluateJs(String js) {
        if (!TextUtils.isEmpty(js)) {
            if (Build.VERSION.SDK_INT >= 21) {
                evaluateJavascript(js, null);
            } else {
                loadUrl(js);
            }
        }
    }

    /**
     * Reports index 3 to the listener on the main thread when the framework page reports a load
     * failure.
     */
    @JavascriptInterface
    public void dpLoadError() {
        this.handler.post(new Runnable() {
            public void run() {
                if (DocWebView.this.mDocViewListener != null) {
                    DocWebView.this.mDocViewListener.docLoadCompleteFailedWithIndex(3);
                }
            }
        });
        ELog.i(TAG, "JavascriptInterface dp dpLoadError");
    }

    /**
     * Only logs; nothing reaches the listener for a finished whiteboard.
     */
    @JavascriptInterface
    public void dpwhiteBoardComplete(int width, int height) {
        ELog.i(TAG, "JavascriptInterface dp dpwhiteBoardComplete:" + width + " height:" + height);
    }

    /**
     * Reports index 6 to the listener on the main thread.
     */
    @JavascriptInterface
    public void dpwhiteBoardError(String message) {
        ELog.i(TAG, "JavascriptInterface dp dpwhiteBoardError:" + message);
        this.handler.post(new Runnable() {
            public void run() {
                if (DocWebView.this.mDocViewListener != null) {
                    DocWebView.this.mDocViewListener.docLoadCompleteFailedWithIndex(6);
                }
            }
        });
    }

    /**
     * On the main thread it first retries any animation still pending, then marks the page change
     * idle and reports index 2; updateTime is only logged.
     */
    @JavascriptInterface
    public void animationSliderChange(int updateTime) {
        this.handler.post(new Runnable() {
            public void run() {
                ELog.i(DocWebView.TAG, "JavascriptInterface dp animationSliderChange:" + updateTime);
                ELog.i(DocWebView.TAG, "JavascriptInterface dp animationSliderChange currentAnimationJsInstruct is null:" + (DocWebView.this.currentAnimationJsInstruct == null));
                if (DocWebView.this.currentAnimationJsInstruct != null && DocWebView.this.doAnimationChange(DocWebView.this.currentAnimationJsInstruct)) {
                    DocWebView.this.currentAnimationJsInstruct = null;
                }
                DocWebView.this.pageChangeState.set(STATE_PAGE_CHANGE_IDLE);
                if (DocWebView.this.mDocViewListener != null) {
                    DocWebView.this.mDocViewListener.docLoadCompleteFailedWithIndex(2);
                }
            }
        });
    }

    /**
     * Rebuilds a page_change action from the last entry of the history's pageChange array so later
     * resizes can rescale it. It also updates showCover, the image size and the cover URL from
     * that entry, then renames fields to the names page actions use: docId to docid, docName to
     * fileName, pageNum to page and docTotalPage to totalPage, dropping encryptDocId and time.
     */
    private void getPageChangeFromHistoryInfo(String historyMeta) {
        if (historyMeta != null && !historyMeta.equals("")) {
            ELog.d(TAG, "getPageChangeFromHistoryInfo get history page action");
            try {
                JSONObject jhistoryInfo = new JSONObject(historyMeta);
                if (jhistoryInfo.has("pageChange")) {
                    JSONArray jpageChange = jhistoryInfo.getJSONArray("pageChange");
                    int length = jpageChange.length();
                    // Only the newest entry is used; an empty array leaves originalPageAction
                    // unchanged.
                    if (length > 0) {
                        JSONObject jsonObject = jpageChange.getJSONObject(length - 1);
                        if (jsonObject.has("mode")) {
                            this.showCover = jsonObject.getInt("mode") == 0;
                        }
                        if (jsonObject.has("width")) {
                            this.imageWidth = jsonObject.getInt("width");
                        }
                        if (jsonObject.has("height")) {
                            this.imageHeight = jsonObject.getInt("height");
                        }
                        if (jsonObject.has("url")) {
                            String url = jsonObject.getString("url");
                            // The cover image is loaded only when the entry has a url and mode 0.
                            if (!(url == null || this.mCoverImage == null || !this.showCover)) {
                                this.mCoverImage.setImageURL(url, this.imageWidth, this.imageHeight);
                            }
                        }
                        if (jsonObject.has("encryptDocId")) {
                            jsonObject.remove("encryptDocId");
                        }
                        if (jsonObject.has("time")) {
                            jsonObject.remove("time");
                        }
                        if (jsonObject.has("docId")) {
                            String docId = jsonObject.getString("docId");
                            jsonObject.remove("docId");
                            jsonObject.put("docid", docId);
                        }
                        if (jsonObject.has("docName")) {
                            String docName = jsonObject.getString("docName");
                            jsonObject.remove("docName");
                            jsonObject.put("fileName", docName);
                        }
                        // docTotalPage is read only when pageNum is present; if it is then
                        // missing, getString throws and the catch skips saving the action.
                        if (jsonObject.has("pageNum")) {
                            String page = jsonObject.getString("pageNum");
                            jsonObject.remove("pageNum");
                            jsonObject.put("page", page);
                            String totalPage = jsonObject.getString("docTotalPage");
                            jsonObject.remove("docTotalPage");
                            jsonObject.put("totalPage", totalPage);
                        }
                        // Example: an entry with docId d1, pageNum 2 and docTotalPage 9 becomes
                        // action page_change, time 0, value with docid d1, page "2" and totalPage
                        // "9"; getString turns the numbers into strings.
                        JSONObject tmpPage = new JSONObject();
                        tmpPage.put("action", "page_change");
                        tmpPage.put("time", 0);
                        tmpPage.put("value", jsonObject);
                        saveOriginalPagAction(tmpPage.toString());
                    }
                }
            } catch (JSONException e) {
                ELog.e(TAG, String.format("getPageChangeFromHistoryInfo:%s", e.toString()));
            }
        }
    }

    /**
     * Receives one integer per load or animation event, always from tasks on the main thread: 0
     * framework loaded, 1 animation loaded, 2 animation slider change, 3 framework failed, 4 image
     * failed, 5 animation failed, 6 whiteboard failed.
     */
    public interface DocViewEventListener {
        void docLoadCompleteFailedWithIndex(int index);
    }

    public DocWebView(Context context) {
        super(context);
        initializeOptions(context);
    }

    /**
     * Shared by both constructors. Adds the cover as the front child, full width, wrap-content
     * height, pinned to the top and hidden, then enables script and DOM storage, turns off zoom,
     * fixes text zoom at 100 percent and accepts cookies. Remote content debugging is enabled only
     * when the host app is debuggable. The view registers itself under the names android and
     * console, so the page script can reach the annotated methods through either name.
     */
    private void initializeOptions(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            setRendererPriorityPolicy(2, true);
        }
        this.pageChangeState = new AtomicInteger(STATE_PAGE_CHANGE_IDLE);
        this.mCoverImage = new CoverView(context);
        this.mCoverImage.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.TOP;
        addView(this.mCoverImage, clp);
        bringChildToFront(this.mCoverImage);
        this.mCoverImage.setVisibility(View.INVISIBLE);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 19 && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(0);
        }
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setTextZoom(100);
        webSettings.setCacheMode(2);
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        DocWebViewClient webViewClient = new DocWebViewClient(this);
        setWebViewClient(webViewClient);
        setWebChromeClient(new DocWebChromeClient(this, webViewClient));
        addJavascriptInterface(this, "android");
        addJavascriptInterface(this, "console");
    }

    public DocWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeOptions(context);
    }

    // Scales the image size up so that it covers the given size, keeping its aspect ratio.
    private Point calcSelfSize(int width, int height) {
        // Returns null while either image dimension is zero, which makes onMeasure fall back to
        // the parent spec. Example: an 800x600 image in a 400x600 parent gives ratios 0.5 and 1.0,
        // so width becomes 800 and the result is 800x600; in a 1000x500 parent the ratios are 1.25
        // and 0.83, so height becomes 750 and the result is 1000x750.
        if (this.imageWidth == 0 || this.imageHeight == 0) {
            return null;
        }
        float widthRadio = ((float) width) / this.imageWidth;
        float heightRadio = ((float) height) / this.imageHeight;
        if (widthRadio < heightRadio) {
            width = (int) (this.imageWidth * heightRadio);
        } else {
            height = (int) (this.imageHeight * widthRadio);
        }
        return new Point(width, height);
    }

    /**
     * Prepares history meta for resetWithMeta: for FIT_XY and CROP_CENTER it overwrites width and
     * height in the last pageChange entry with the view's current size, but only for keys already
     * present; other scale types get the meta re-serialised unchanged. Null, empty or unparsable
     * input returns null, which the caller concatenates into resetWithMeta(null).
     */
    private String transHistory(String historyMeta) {
        if (historyMeta == null || historyMeta.equals("")) {
            return null;
        }
        try {
            JSONObject jhistoryInfo = new JSONObject(historyMeta);
            if (jhistoryInfo.has("pageChange")) {
                JSONArray jpageChange = jhistoryInfo.getJSONArray("pageChange");
                int length = jpageChange.length();
                if (length > 0) {
                    JSONObject jsonObject = jpageChange.getJSONObject(length - 1);
                    if (this.mCurrentScaleType == DocView.ScaleType.FIT_XY || this.mCurrentScaleType == DocView.ScaleType.CROP_CENTER) {
                        int width = getWidth();
                        int height = getHeight();
                        if (jsonObject.has("width")) {
                            jsonObject.put("width", width);
                        }
                        if (jsonObject.has("height")) {
                            jsonObject.put("height", height);
                        }
                    }
                }
            }
            return jhistoryInfo.toString();
        } catch (JSONException e) {
            ELog.e(TAG, String.format("transHistory:%s", e.toString()));
            return null;
        }
    }

    public boolean isDocFitWidth() {
        return this.isDocFitWidth;
    }

    /**
     * Resends the saved page action fitted to the current size and scale type; does nothing until
     * a page action exists.
     */
    private void updateScale() {
        ELog.i(TAG, "updateScale: width:" + getWidth() + " height:" + getHeight());
        String instruction = transformInstruction(this.mCurrentScaleType, this.originalPageAction);
        if (instruction != null) {
            callPageChangeJs(instruction);
        }
    }

    /**
     * Any scale type other than FIT_XY gets the action unchanged. For FIT_XY the action is copied
     * through its string form, so originalPageAction keeps the source sizes, and width and height
     * are set to the view size inside value, or at the top level when there is no value. Example:
     * value width 800 and height 600 in a 1080x720 view become 1080 and 720.
     */
    private String transformInstruction(DocView.ScaleType stype, JSONObject pageAction) {
        if (pageAction == null) {
            return null;
        }
        if (stype != DocView.ScaleType.FIT_XY) {
            return pageAction.toString();
        }
        try {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            ELog.d(TAG, String.format(Locale.getDefault(), "onMeasure transformInstruction:%d,%d,%s", viewWidth, viewHeight, stype.toString()));
            JSONObject tmp = new JSONObject(pageAction.toString());
            if (tmp.has("value")) {
                JSONObject value = tmp.getJSONObject("value");
                value.put("width", viewWidth);
                value.put("height", viewHeight);
                tmp.put("value", value);
            } else {
                tmp.put("width", viewWidth);
                tmp.put("height", viewHeight);
            }
            return tmp.toString();
        } catch (JSONException e) {
            ELog.e(TAG, "set scale type Exception:" + e.getMessage());
            ELog.e(TAG, "transformInstruction Failed, can't final any doc scale type");
            return null;
        }
    }

    @JavascriptInterface
    public void log(String message) {
    }

    /**
     * Null or invalid JSON keeps the previous action; only a successful parse replaces it.
     */
    public void saveOriginalPagAction(String changePageData) {
        if (changePageData != null) {
            try {
                this.originalPageAction = new JSONObject(changePageData);
            } catch (JSONException e) {
                ELog.i(TAG, "saveOriginalPagAction Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Builds the script on the main thread and stores it as the pending instruction before
     * deciding whether to run it, so if the framework has not loaded yet dpLoadComplete sends it
     * later. Each call overwrites the pending instruction, so only the newest page survives.
     */
    private void callPageChangeJs(final String pageChange) {
        this.historyPageChange = pageChange;
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.currentPageJsInstruct = "javascript:pageChange(" + pageChange + ")";
                ELog.d(DocWebView.TAG, "changePage:dp hasLoad ? " + DocWebView.this.dpFrameLoadSuccess);
                if (DocWebView.this.dpFrameLoadSuccess) {
                    ELog.d(DocWebView.TAG, "changePage:do change page--:" + DocWebView.this.currentPageJsInstruct);
                    DocWebView.this.evaluateJs(DocWebView.this.currentPageJsInstruct);
                }
            }
        });
    }

    private void doChangePage(String pageChange) {
        if (!TextUtils.isEmpty(pageChange)) {
            callPageChangeJs(pageChange);
        }
    }

    /**
     * Reads the cover URL, mode and image size first from the nested value object and then from
     * top-level keys, so top-level keys win. mode defaults to 0, which shows the cover. A JSON
     * error stops reading at that point, but the method continues with whatever was read, then
     * saves the action and sends it scaled for the current type.
     */
    public void changePage(final String changePageData) {
        int mode = 0;
        boolean showCover;
        if (changePageData != null) {
            String coverUrl = null;
            try {
                JSONObject pageAction = new JSONObject(changePageData);
                if (pageAction.has("value")) {
                    JSONObject value = pageAction.getJSONObject("value");
                    if (value.has("url")) {
                        coverUrl = value.getString("url");
                    }
                    mode = value.has("mode") ? value.getInt("mode") : 0;
                    if (value.has("width")) {
                        this.imageWidth = value.getInt("width");
                    }
                    if (value.has("height")) {
                        this.imageHeight = value.getInt("height");
                    }
                } else {
                    mode = 0;
                }
                if (pageAction.has("url")) {
                    coverUrl = pageAction.getString("url");
                }
                if (pageAction.has("mode")) {
                    mode = pageAction.getInt("mode");
                }
                if (pageAction.has("width")) {
                    this.imageWidth = pageAction.getInt("width");
                }
                if (pageAction.has("height")) {
                    this.imageHeight = pageAction.getInt("height");
                }
            } catch (JSONException e) {
                ELog.e(TAG, "changePage：" + e.toString());
            }
            if (mode == 0) {
                showCover = true;
            } else {
                showCover = false;
            }
            this.showCover = showCover;
            if (coverUrl != null && showCover) {
                this.mCoverImage.setImageURL(coverUrl, this.imageWidth, this.imageHeight);
            }
            saveOriginalPagAction(changePageData);
            // When this input failed to parse, originalPageAction may still hold an earlier page,
            // which is then sent again.
            if (this.originalPageAction != null) {
                String instruction = transformInstruction(this.mCurrentScaleType, this.originalPageAction);
                if (instruction != null) {
                    doChangePage(instruction);
                    // setScaleType acts only on a change, so switching to CENTER_INSIDE and back
                    // after 100 ms makes it reset the cover's scale type and request layout twice
                    // while ending on CROP_CENTER.
                    if (this.mCurrentScaleType == DocView.ScaleType.CROP_CENTER) {
                        this.handler.post(new Runnable() {
                            public void run() {
                                DocWebView.this.setScaleType(DocView.ScaleType.CENTER_INSIDE);
                            }
                        });
                        this.handler.postDelayed(new Runnable() {
                            public void run() {
                                DocWebView.this.setScaleType(DocView.ScaleType.CROP_CENTER);
                            }
                        }, 100);
                    }
                }
            }
        }
    }

    /**
     * Stores the animation as pending and tries it at once; if the framework is not ready it stays
     * pending for dpLoadComplete or the next animationSliderChange.
     */
    public void animationChange(final String animationChange) {
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.currentAnimationJsInstruct = animationChange;
                boolean ret = DocWebView.this.doAnimationChange(DocWebView.this.currentAnimationJsInstruct);
                ELog.i(DocWebView.TAG, "doAnimationChange: ret:" + ret + "-->" + DocWebView.this.currentAnimationJsInstruct);
                if (ret) {
                    DocWebView.this.currentAnimationJsInstruct = null;
                }
            }
        });
    }

    /**
     * Sends drawing data to the page as a JSON literal; input that fails to parse is dropped with
     * only a log entry.
     */
    public void cacheAndDraw(final String cacheAndDraw) {
        this.handler.post(new Runnable() {
            public void run() {
                String data = toJsonLiteral(cacheAndDraw);
                if (data != null) {
                    DocWebView.this.evaluateJs("javascript:window.cacheAndDraw(" + data + ")");
                }
            }
        });
    }

    /**
     * Turns text into a script argument: parsed objects, arrays, numbers and booleans are
     * re-serialised, a parsed string is quoted again, and null input gives the text null. Example:
     * {"a":1} stays {"a":1}, 12 gives 12, and the JSON string "abc" comes back quoted. Parse
     * failures return null so callers skip the script.
     */
    private static String toJsonLiteral(String data) {
        if (data == null) {
            return "null";
        }
        try {
            Object value = new JSONTokener(data).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return value.toString();
        } catch (JSONException e) {
            ELog.e(TAG, "toJsonLiteral:" + e.getMessage());
            return null;
        }
    }

    /**
     * Runs only once the framework has loaded; otherwise the request is dropped, not queued.
     */
    public void clearDrawInfo() {
        this.handler.post(new Runnable() {
            public void run() {
                if (DocWebView.this.dpFrameLoadSuccess) {
                    DocWebView.this.evaluateJs("javascript:window.clear()");
                }
            }
        });
    }

    /**
     * Unlike clearDrawInfo this does not check dpFrameLoadSuccess before sending.
     */
    public void cacheHistoryDraws(final String historyDraws) {
        this.handler.post(new Runnable() {
            public void run() {
                String data = toJsonLiteral(historyDraws);
                if (data != null) {
                    DocWebView.this.evaluateJs("javascript:window.cacheHistoryDraws(" + data + ")");
                }
            }
        });
    }

    public void setDocViewListener(DocViewEventListener listener) {
        this.mDocViewListener = listener;
    }

    /**
     * Also passes the flag to the cover; onConfigurationChanged reads it to decide whether to
     * resize the page.
     */
    public void setDocFitWidth(boolean docFitWidth) {
        this.isDocFitWidth = docFitWidth;
        if (this.mCoverImage != null) {
            this.mCoverImage.setDocFitWidth(this.isDocFitWidth);
        }
    }

    /**
     * Starts loading the framework page at most once at a time: calls are ignored while a load is
     * running or after success. The URL is kept for recover.
     */
    public void loadDpFramework(final String dpUrl) {
        this.handler.post(new Runnable() {
            public void run() {
                if (!DocWebView.this.dpFrameLoadSuccess && !DocWebView.this.dpFrameIsLoading) {
                    DocWebView.this.dpFrameIsLoading = true;
                    DocWebView.this.mDpUrl = dpUrl;
                    ELog.i(DocWebView.TAG, "webView start load dp...");
                    DocWebView.this.loadUrl(DocWebView.this.mDpUrl);
                }
            }
        });
    }

    /**
     * Stores the colour immediately so a later dpLoadComplete uses it, then applies it on the main
     * thread to the cover and to the page CSS. Color.parseColor throws IllegalArgumentException
     * for an unknown format, inside the posted task.
     */
    public void setBackgroundColor(final String color) {
        this.backgroundColor = color;
        this.handler.post(new Runnable() {
            public void run() {
                if (DocWebView.this.mCoverImage != null) {
                    DocWebView.this.mCoverImage.setBackgroundColor(Color.parseColor(color));
                }
                DocWebView.this.backgroundColor = color;
                ELog.i(DocWebView.TAG, "background-color:" + DocWebView.this.backgroundColor);
                DocWebView.this.evaluateJs("javascript:window.setDocCss(\"background-color:" + DocWebView.this.backgroundColor + ";\\n" + "\" +\n" + "\"display:inline-block;\")");
            }
        });
    }

    /**
     * Every call rebuilds the saved page action and cover state from the meta, but resetWithMeta
     * is called only once the framework has loaded; otherwise the meta stays in historyMeta for
     * dpLoadComplete.
     */
    public void setHistoryMeta(final String meta) {
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.historyMeta = meta;
                DocWebView.this.getPageChangeFromHistoryInfo(DocWebView.this.historyMeta);
                if (DocWebView.this.dpFrameLoadSuccess && DocWebView.this.historyMeta != null && !DocWebView.this.historyMeta.equals("")) {
                    final String resetMeta = DocWebView.this.transHistory(DocWebView.this.historyMeta);
                    DocWebView.this.evaluateJs("javascript:window.resetWithMeta(" + resetMeta + ")");
                    DocWebView.this.historyMeta = null;
                }
            }
        });
    }

    /**
     * Reloads the framework from the stored URL only when it is neither loaded nor loading;
     * without an earlier loadDpFramework there is no URL and nothing happens.
     */
    public void recover() {
        this.handler.post(new Runnable() {
            public void run() {
                if (!DocWebView.this.dpFrameLoadSuccess && !DocWebView.this.dpFrameIsLoading && DocWebView.this.mDpUrl != null) {
                    ELog.d(DocWebView.TAG, "start recover dp frame");
                    DocWebView.this.loadDpFramework(DocWebView.this.mDpUrl);
                }
            }
        });
    }

    /**
     * Lets callers end a page change from outside the bridge callbacks.
     */
    public void setPageChangeStateIdle() {
        this.pageChangeState.set(STATE_PAGE_CHANGE_IDLE);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * With the cover enabled, resends the scaled page, shows the cover, and schedules a page
     * resize after 400 ms and hiding the cover after 600 ms, cancelling and removing any earlier
     * pair so repeated size changes restart both timers. Without the cover only a resize is
     * scheduled, after 150 ms.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        ELog.i(TAG, String.format(Locale.getDefault(), "onSizeChanged-->showCover:%b", this.showCover));
        if (this.showCover) {
            updateScale();
            if (this.resizeAction != null) {
                this.resizeAction.cancel();
                this.mCoverImage.removeCallbacks(this.resizeAction);
            }
            this.resizeAction = new ResizeRunnable();
            this.mCoverImage.postDelayed(this.resizeAction, 400);
            this.mCoverImage.setVisibility(View.VISIBLE);
            if (this.delayedRunnable != null) {
                this.delayedRunnable.cancel();
                this.mCoverImage.removeCallbacks(this.delayedRunnable);
            }
            this.delayedRunnable = new HideCoverRunnable();
            this.mCoverImage.postDelayed(this.delayedRunnable, 600);
            return;
        }
        if (this.resizeAction != null) {
            // The previous resize task is only flagged here, not removed, which is enough to make
            // it a no-op.
            this.resizeAction.cancel();
        }
        this.resizeAction = new ResizeRunnable();
        this.mCoverImage.postDelayed(this.resizeAction, 150);
    }

    /**
     * CROP_CENTER measures to calcSelfSize, so the view may be larger than the parent, and falls
     * back to the parent spec while the image size is unknown; FIT_XY measures exactly one pixel
     * larger than the parent in each direction; other types use the parent spec unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentW = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentH = View.MeasureSpec.getSize(heightMeasureSpec);
        DocView.ScaleType scaleType = this.mCurrentScaleType;
        if (scaleType == DocView.ScaleType.CROP_CENTER) {
            Point point = calcSelfSize(parentW, parentH);
            if (point != null) {
                Log.i(TAG, "onMeasure CROP_CENTER:width:" + point.x + " height:" + point.y);
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(point.y, View.MeasureSpec.EXACTLY));
                return;
            }
            Log.i(TAG, "onMeasure CROP_CENTER2:width:" + parentW + " height:" + parentH);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (scaleType == DocView.ScaleType.FIT_XY) {
            Log.i(TAG, "onMeasure FIT_XY:width:" + parentW + " height:" + parentH);
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(parentW + 1, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parentH + 1, View.MeasureSpec.EXACTLY));
        } else {
            Log.i(TAG, "onMeasure CENTER_INSIDE:width:" + parentW + " height:" + parentH);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Setting the flag releases any thread waiting in checkWebViewAttach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.isAttachedWindow = true;
    }

    /**
     * Only in fit-width mode, asks the page to resize 100 ms after the change, posted on the view
     * itself rather than on handler.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isDocFitWidth()) {
            postDelayed(new Runnable() {
                public void run() {
                    DocWebView.this.evaluateJs("javascript:window.resize()");
                }
            }, 100);
        }
    }

    /**
     * recover posts its work, while the page instruction is sent at once through evaluateJs; a
     * null instruction is ignored there.
     */
    public void webviewReload() {
        recover();
        evaluateJs(this.currentPageJsInstruct);
    }

    /**
     * With scrolling off the event is neither consumed nor forwarded. Otherwise ACTION_DOWN
     * triggers performClick, the listener sees every event, and WebView handles the rest.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.scrollable) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            performClick();
        }
        if (this.touchEventListener != null) {
            this.touchEventListener.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returning true while scrolling is off keeps touches away from child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.scrollable) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setTouchEventListener(DocView.TouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    public void resize() {
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.evaluateJs("javascript:window.resize()");
            }
        });
    }

    /**
     * The release runs on the main thread after any tasks already queued.
     */
    public void release() {
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.innerRelease();
            }
        });
    }

    /**
     * Removes all pending handler tasks before clearing state, so the framework must be loaded
     * again with loadDpFramework before pages show. clearPageInfo and clearDrawInfo post new tasks
     * after that removal, so those tasks still run.
     */
    private void innerRelease() {
        if (this.mCoverImage != null) {
            this.mCoverImage.release();
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.mDpUrl = null;
        this.originalPageAction = null;
        this.dpFrameLoadSuccess = false;
        this.dpFrameIsLoading = false;
        this.currentPageJsInstruct = null;
        this.currentAnimationJsInstruct = null;
        this.historyMeta = null;
        clearPageInfo();
        clearDrawInfo();
        if (this.resizeAction != null) {
            this.resizeAction.cancel();
            this.resizeAction = null;
        }
        if (this.delayedRunnable != null) {
            this.delayedRunnable.cancel();
            this.resizeAction = null;
        }
    }

    /**
     * Navigates the view to about:blank, which replaces the framework page.
     */
    public void clearPageInfo() {
        this.handler.post(new Runnable() {
            public void run() {
                DocWebView.this.loadUrl("about:blank");
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Must run on the main thread, as ThreadUtils checks. Passing the current type does nothing.
     * FIT_XY and CROP_CENTER both give the cover its FIT_XY mode and CENTER_INSIDE gives
     * CENTER_INSIDE; then the cover is laid out again and this view redrawn.
     */
    public void setScaleType(DocView.ScaleType type) {
        ThreadUtils.checkIsOnMainThread();
        if (type != this.mCurrentScaleType) {
            this.mCurrentScaleType = type;
            if (this.mCurrentScaleType == DocView.ScaleType.FIT_XY) {
                if (this.mCoverImage != null) {
                    this.mCoverImage.setScaleType(CoverView.FIT_XY);
                }
            } else if (this.mCurrentScaleType == DocView.ScaleType.CROP_CENTER) {
                if (this.mCoverImage != null) {
                    this.mCoverImage.setScaleType(CoverView.FIT_XY);
                }
            } else if (this.mCurrentScaleType == DocView.ScaleType.CENTER_INSIDE) {
                if (this.mCoverImage != null) {
                    this.mCoverImage.setScaleType(CoverView.CENTER_INSIDE);
                }
            }
            if (this.mCoverImage != null) {
                this.mCoverImage.requestLayout();
            }
            invalidate();
        }
    }

    /**
     * Returns false, leaving the animation pending, when there is nothing to send or the framework
     * has not loaded. Otherwise it returns true whether or not toJsonLiteral could parse the data,
     * and callers then clear the pending animation.
     */
    private boolean doAnimationChange(String animationChange) {
        if (animationChange == null) {
            return false;
        }
        if (!this.dpFrameLoadSuccess) {
            return false;
        }
        String data = toJsonLiteral(animationChange);
        if (data != null) {
            evaluateJs(String.format("javascript:animationChange(%s)", data));
        }
        return true;
    }

    /**
     * Blocks a background caller until the view is attached, checking every 10 ms; on the main
     * thread it returns at once, since attachment is delivered on that thread and waiting there
     * would never end. An interrupt stops the wait and restores the thread's interrupt flag.
     */
    public void checkWebViewAttach() {
        ELog.i(TAG, "checkWebViewAttach:" + this.isAttachedWindow);
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            while (!this.isAttachedWindow) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        ELog.i(TAG, "isAttachedWindow:" + this.isAttachedWindow);
    }
}

package com.bokecc.sdk.mobile.live;

import static com.bokecc.sdk.mobile.live.LiveRec.admin;
import static com.bokecc.sdk.mobile.live.LiveRec.emit;
import static com.bokecc.sdk.mobile.live.LiveRec.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.view.Surface;
import android.webkit.WebView;

import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.replay.ReplayTestSupport;
import com.bokecc.sdk.mobile.live.widget.CoverView;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/**
 * The document view of the live viewer, through DWLive against the stub server (ROOM0001: doc
 * DOC0001, 640x360, three pages). The dp page is not rebuilt: the test plays its side by calling
 * DocWebView's JavaScript interface, and reads the URLs and scripts the web view was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocViewTest {

    static final String ROOM = "ROOM0001";

    Application app;
    LiveRec rec;
    DWLive live;
    DocView docView;
    DocWebView docWeb;
    ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReplayTestSupport.wakeBus();
        LiveRec.resetEngine();
        DWLiveEngine.init(app);
        live = DWLive.getInstance();
        rec = new LiveRec();
    }

    @After
    public void tearDown() {
        live.stop();
        live.onDestroy();
        admin("live?room=" + ROOM + "&status=1", "");
    }

    /** Login, then play params with a DocView shown in an activity, up to onInitFinished. */
    void join() {
        LoginInfo info = new LoginInfo();
        info.setRoomId(ROOM);
        info.setUserId("YOUR_USER_ID");
        info.setViewerName("Doc " + Long.toHexString(System.nanoTime()));
        live.setDWLiveLoginParams(rec.as(DWLiveLoginListener.class), info);
        live.startLogin();
        rec.await("onLogin");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        docView = new DocView(activity);
        activity.setContentView(docView);
        pump(200);
        docWeb = docView.getWebView();
        web = shadowOf((WebView) docWeb.getView());
        // every load finishes, as a page does whether or not it runs its script
        web.performSuccessfulPageLoadClientCallbacks();
        docView.setDocViewListener(rec.as(DocWebView.DocViewEventListener.class));
        live.setDWLivePlayParams(rec.as(DWLiveListener.class), activity, docView, new DWLivePlayer(app));
        live.start(new Surface(new SurfaceTexture(0)));
        rec.await("onInitFinished");
    }

    /** The dp page reports that it has loaded. */
    void dpLoaded() {
        docWeb.dpLoadComplete();
        rec.awaitArg("docLoadCompleteFailedWithIndex", 0);
    }

    String js() {
        return String.valueOf(web.getLastEvaluatedJavascript());
    }

    /** Runs the looper in small steps until the page is given a script starting with prefix and holding part. */
    String awaitJs(String prefix, String part) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; pump(10)) {
            if (js().startsWith(prefix) && js().contains(part)) {
                return js();
            }
        }
        throw new AssertionError("no " + prefix + "..." + part + "; last: " + js());
    }

    @Test
    public void dpFrameworkPageChangeAndCover() throws Exception {
        join();
        pump(100);
        String dpUrl = web.getLastLoadedUrl();
        assertTrue(dpUrl, dpUrl.startsWith(URLConstant.BASE_DP_URL + "1&t="));
        assertTrue(dpUrl, dpUrl.endsWith("&waterMark=0"));

        // the page finished loading without reporting success: loaded again 3 s later
        ((WebView) docWeb.getView()).loadUrl("about:blank");
        pump(3000);
        assertEquals(dpUrl, web.getLastLoadedUrl());

        dpLoaded();
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:window.setDocCss(\"background-color:#ffffff;"));

        emit(ROOM, "page_change", "{\"value\":{\"docid\":\"DOC0001\",\"page\":1}}");
        Object[] page = rec.await("onPageChange");
        assertEquals("DOC0001 lesson1.pdf 640 360 1 3", page[0] + " " + page[1] + " " + page[2] + " " + page[3] + " " + page[4] + " " + page[5]);
        pump(1000);
        assertFalse(String.valueOf(js()), String.valueOf(js()).contains("\"page\":1"));
        pump(400);
        assertTrue(js(), js().startsWith("javascript:pageChange({") && js().contains("\"page\":1"));

        // mode 0: the page image from the server is the cover
        CoverView cover = null;
        for (int i = 0; i < docWeb.getChildCount(); i++) {
            if (docWeb.getChildAt(i) instanceof CoverView) {
                cover = (CoverView) docWeb.getChildAt(i);
            }
        }
        Field bitmap = CoverView.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; bitmap.get(cover) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            pump(10);
        }
        Bitmap image = (Bitmap) bitmap.get(cover);
        assertNotNull(image);
        assertEquals(640, image.getWidth());
        assertEquals(0xffcc6633, image.getPixel(10, 10));
    }

    @Test
    public void historyAnimationAndFreeMode() throws Exception {
        // a page turned during the live, before this viewer joins, reaches it through the history
        admin("live?room=" + ROOM + "&status=0", "");
        emit(ROOM, "page_change", "{\"value\":{\"docid\":\"DOC0001\",\"page\":2}}");
        join();
        dpLoaded();
        awaitJs("javascript:window.resetWithMeta({", "\"pageNum\":2");

        emit(ROOM, "animation_change", "{\"value\":{\"docid\":\"DOC0001\",\"page\":2,\"step\":1}}");
        awaitJs("javascript:animationChange({", "\"step\":1");
        // the page reports the animation loaded on its bridge thread: the listener hears it on the main thread
        Thread bridge = new Thread(() -> docWeb.dpAnimateComplete(640, 360));
        bridge.start();
        bridge.join();
        assertNull(rec.take("docLoadCompleteFailedWithIndex", a -> a[0].equals(1)));
        rec.awaitArg("docLoadCompleteFailedWithIndex", 1);

        // turning pages by hand only in free mode; the operator's pages wait meanwhile
        assertFalse(live.changePageTo("DOC0001", 0));
        live.changeDocModeType(DWLive.DocModeType.FREE_MODE);
        assertTrue(live.changePageTo("DOC0001", 0));
        awaitJs("javascript:pageChange({", "\"page\":0");
        emit(ROOM, "page_change", "{\"value\":{\"docid\":\"DOC0001\",\"page\":1}}");
        rec.await("onPageChange");
        pump(1400);
        assertFalse(js(), js().contains("\"page\":1"));
        live.changeDocModeType(DWLive.DocModeType.NORMAL_MODE);
        awaitJs("javascript:pageChange({", "\"page\":1");
    }

    @Test
    public void backgroundScaleNetworkRegainAndRelease() {
        join();
        dpLoaded();
        live.changeDocBackgroundColor("#000000");
        awaitJs("javascript:window.setDocCss(\"background-color:#000000;", "");

        // FIT_XY: the page is drawn at the view's size, not the document's
        live.setDocScaleType(DocView.ScaleType.FIT_XY);
        emit(ROOM, "page_change", "{\"value\":{\"docid\":\"DOC0001\",\"page\":2}}");
        rec.await("onPageChange");
        String page = awaitJs("javascript:pageChange({", "\"page\":2");
        assertTrue(page, page.matches(".*\"width\":" + docWeb.getWidth() + "[,}].*"));
        assertFalse(page, page.contains("\"width\":640"));

        // network back: the page is asked for again
        ((WebView) docWeb.getView()).evaluateJavascript("0", null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(page, awaitJs("javascript:pageChange({", "\"page\":2"));

        WebView inner = (WebView) docWeb.getView();
        live.onDestroy();
        pump(100);
        assertTrue(shadowOf(inner).wasDestroyCalled());
    }

    @Test
    public void docViewSetBeforeLoginTakesARotation() throws Exception {
        // a fresh process: no login has run yet
        Field instance = DWLive.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        live = DWLive.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        live.setDWLivePlayDocView(new DocView(activity));
        live.docApplyNewConfig(activity.getResources().getConfiguration());
    }
}

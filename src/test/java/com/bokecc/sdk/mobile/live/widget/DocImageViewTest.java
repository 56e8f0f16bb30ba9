/*
 * Draws whiteboard commands on a DocImageView and reads pixels back from the bitmap it shows. It
 * also checks that a record page replaced while its image is still loading does not end up showing
 * that image. draw builds one command for doc D1, page 0, hands it to the view, runs the main
 * looper and returns the displayed bitmap. Both tests set the shared view field before using it.
 */
package com.bokecc.sdk.mobile.live.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.pojo.PageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * DocImageView draws the draw commands with DrawInfo for real: the pixels of the page bitmap it
 * shows are checked (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocImageViewTest {

    /**
     * Each test assigns this before calling draw, which reads it.
     */
    DocImageView view;

    /** Draws one command on page 0 of doc D1 and returns the bitmap the view then shows. */
    Bitmap draw(int type, String color, String draw) throws Exception {
        // Coordinates are fractions of the page size. color is an integer RGB value: 255 is
        // 0x0000ff, which the view shows as opaque blue 0xff0000ff.
        view.drawPath(new JSONObject("{\"type\":" + type + ",\"docid\":\"D1\",\"page\":0,\"alpha\":1,\"color\":" + color
                + ",\"thickness\":6,\"draw\":" + draw + "}"), false);
        // Runs the work queued on the main looper so that the bitmap read next reflects this
        // command.
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void drawsLineRectangleOvalTextAndClear() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DocImageView(activity);
        activity.setContentView(view);
        // an SDK page of 1000x600: a transparent sheet
        view.setBackgroundBitmap(new PageInfo(new JSONObject("{\"docid\":\"D1\",\"fileName\":\"f\",\"page\":0,\"totalPage\":1,"
                + "\"url\":\"\",\"useSDK\":true,\"width\":1000,\"height\":600}"), true));

        // On the 1000x600 page this line runs from (100, 540) to (900, 540). Pixel (500, 540) lies
        // on it; (500, 520) is 20 px above, outside a stroke 6 thick, so it stays transparent.
        Bitmap b = draw(2, "255", "[{\"x\":0.1,\"y\":0.9},{\"x\":0.9,\"y\":0.9}]");
        assertEquals(1000, b.getWidth());
        assertEquals(0xff0000ff, b.getPixel(500, 540));
        assertEquals(0, b.getPixel(500, 520));

        // 16711680 is 0xff0000 (red). The rectangle spans x 100 to 400 and y 60 to 240. (100, 150)
        // is on its left edge and (250, 240) on its bottom edge, while the interior point (250,
        // 150) stays unfilled.
        b = draw(3, "16711680", "{\"x\":0.1,\"y\":0.1,\"width\":0.3,\"height\":0.3}");
        assertEquals(0xffff0000, b.getPixel(100, 150));
        assertEquals(0xffff0000, b.getPixel(250, 240));
        assertEquals(0, b.getPixel(250, 150));
        assertEquals("earlier strokes stay", 0xff0000ff, b.getPixel(500, 540));

        // an ellipse 200 wide and 120 high, ending at (x, y)
        b = draw(4, "65280", "{\"x\":0.8,\"y\":0.5,\"widthRadius\":0.1,\"heightRadius\":0.1}");
        // The radii give 0.1*1000 = 100 and 0.1*600 = 60, so the box runs from x 600 to 800 and y
        // 180 to 300, with its centre at (700, 240). (700, 180) is the top edge, (601, 240) is the
        // left edge, and the centre is empty; 65280 is 0x00ff00 (green).
        assertEquals(0xff00ff00, b.getPixel(700, 180));
        assertEquals(0xff00ff00, b.getPixel(601, 240));
        assertEquals(0, b.getPixel(700, 240));

        // The text is drawn in black (0) at (300, 360) with size 40. Exact glyph pixels vary, so
        // the test counts opaque black pixels in a 60 by 32 box nearby and only asks for more than
        // 50.
        b = draw(5, "0", "{\"x\":0.3,\"y\":0.6,\"label\":\"HH\",\"size\":40}");
        int inked = 0;
        for (int x = 300; x < 360; x++) {
            for (int y = 370; y < 402; y++) {
                inked += b.getPixel(x, y) == 0xff000000 ? 1 : 0;
            }
        }
        assertTrue("text pixels: " + inked, inked > 50);

        // Type 0 clears the page: the line, rectangle and ellipse pixels checked above are all
        // transparent again.
        b = draw(0, "0", "{}");
        assertEquals(0, b.getPixel(100, 150));
        assertEquals(0, b.getPixel(500, 540));
        assertEquals(0, b.getPixel(700, 180));
    }

    /** Page images from record files (decoded by Robolectric's own bitmaps; a missing file decodes to null). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void recordPageReplacedWhileLoadingShowsNotItsImage() throws Exception {
        // With invalid image data disallowed, decoding the missing file yields null rather than a
        // placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DocImageView(activity);
        activity.setContentView(view);
        File image = File.createTempFile("page", ".png");
        // Writes a real 100x60 PNG, so page 0's image would decode if it were used.
        ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", image);
        // page 0's image is loading when page 1 (whose image file is missing) is set
        view.setBackgroundBitmap(recordPage(0), true, image.getPath());
        view.setBackgroundBitmap(recordPage(1), true, image.getPath() + ".missing");
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so once this countdown runs, every
        // task queued on it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Delivers anything posted back to the main looper; after that, the view must show no
        // drawable at all.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        image.delete();
    }

    /**
     * Builds a record page (useSDK false) of doc D1 out of 2 pages, with a 100x60 size and a URL
     * numbered by page.
     */
    static PageInfo recordPage(int page) throws Exception {
        return new PageInfo(new JSONObject("{\"docid\":\"D1\",\"fileName\":\"f\",\"page\":" + page + ",\"totalPage\":2,"
                + "\"url\":\"http://x/" + page + ".jpg\",\"useSDK\":false,\"width\":100,\"height\":60}"), true);
    }
}

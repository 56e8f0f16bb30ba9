/*
 * Shows one cover image scaled into the view: an image downloaded from a URL, or a plain white
 * bitmap when the URL is empty or "#". setImageURL starts a worker thread that decodes the image
 * and passes it through handler. setBitmap then recycles the previous bitmap, works out a target
 * size in density-independent units and invalidates; onDraw paints into drawRect. setBitmap and
 * onSizeChanged both go through setCoverImageSize and computeDrawRect, so a layout change after
 * loading re-fits the image. release recycles the bitmap, interrupts the load and drops queued
 * bitmap messages.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.bokecc.sdk.mobile.live.logging.ELog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoverView extends View {
    private Thread loadThread;
    /**
     * Used for the white board and for fitting before any bitmap arrives; setBitmap overwrites
     * both with the real bitmap size.
     */
    private int bitmapWidth = 1000;
    private int bitmapHeight = 600;
    /**
     * computeDrawRect tests only for FIT_XY, so any other value, CENTER_INSIDE included, gives the
     * aspect-preserving rectangle.
     */
    public static final int CENTER_INSIDE = 1;
    public static final int FIT_XY = 2;
    public static final int GET_DATA_SUCCESS = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int SERVER_ERROR = 3;
    public static final int GET_WHITE_BOARD = 4;
    private int scaleType = CENTER_INSIDE;
    private Bitmap bitmap;
    /**
     * The view and scaled sizes are in dp (pixels divided by density); drawRect is in pixels.
     */
    private int viewWidth, viewHeight, scaledWidth, scaledHeight;
    private RectF drawRect;
    private final float density;
    private boolean docFitWidth;
    /**
     * Created without a looper argument, so it delivers on the thread that built the view, and
     * bitmaps from the load thread are applied there. NETWORK_ERROR and SERVER_ERROR arrive but
     * change nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case GET_DATA_SUCCESS:
                    Bitmap bitmap = (Bitmap) message.obj;
                    setBitmap(bitmap);
                    break;
                case NETWORK_ERROR:

                    break;
                case SERVER_ERROR:

                    break;
                case GET_WHITE_BOARD:
                    // The size comes from setImageURL's width and height. RGB_565 has no alpha, so
                    // the fill is opaque white.
                    Bitmap whiteBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
                    whiteBitmap.eraseColor(Color.WHITE);
                    setBitmap(whiteBitmap);
                    break;
            }
        }

    };

    private void setBitmap(final Bitmap bitmap) {
        // A failed decode yields null and keeps the current image.
        if (bitmap == null) {
            return;
        }
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        // 拿到宽高
        viewWidth = (int) Math.ceil(getWidth()/density);
        viewHeight = (int) Math.ceil(getHeight()/density);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        setCoverImageSize(viewWidth, viewHeight, bitmapWidth, bitmapHeight);

        Log.d("CoverView", "width:" + viewWidth + ",height:" + viewHeight);
        Log.d("CoverView", "srcBitmapWidth:" + bitmapWidth + ",srcBitmapHeight:" + bitmapHeight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawRect stays null until both view and image sizes are known, so nothing is drawn
        // before that.
        if (bitmap != null && drawRect != null) {
            Log.d("CoverView", "onDraw:" + drawRect.toShortString());
            canvas.drawBitmap(bitmap, null, drawRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = (int) Math.ceil(getWidth()/density);
        viewHeight = (int) Math.ceil(getHeight()/density);
        // Uses the last bitmap size, or the 1000x600 default, so the rectangle is ready when a
        // bitmap arrives.
        setCoverImageSize(viewWidth, viewHeight, bitmapWidth, bitmapHeight);
    }

    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (loadThread != null) {
            loadThread.interrupt();
        }
        // Dropping these two message kinds means a bitmap already queued is not applied after
        // release.
        if (handler != null) {
            handler.removeMessages(GET_DATA_SUCCESS);
            handler.removeMessages(GET_WHITE_BOARD);
        }
    }

    /**
     * Takes effect on the next onSizeChanged; setBitmap replaces it with the loaded bitmap's
     * height.
     */
    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    /**
     * Zero width or height returns with the old rectangle kept. Fit-width scales to the container
     * width alone; otherwise the smaller factor wins so the image fits both ways. Example:
     * container 360x200 dp and image 1000x600 give factors 0.36 and 0.333, so 333x200; fit-width
     * gives 360x216.
     */
    public void setCoverImageSize(int containerWidth, int containerHeight, int w, int h) {
        if (w == 0 || h == 0)
            return;
        if (docFitWidth) {
            scaledWidth = containerWidth;
            scaledHeight = (int) (h * (containerWidth / (float) w));
        } else {
            float widthFactor = containerWidth / (float) w;
            float heightFactor = containerHeight / (float) h;
            float factor = Math.min(widthFactor, heightFactor);
            scaledWidth = (int) (w * factor);
            scaledHeight = (int) (h * factor);
        }
        computeDrawRect();
    }

    public void setDocFitWidth(boolean docFitWidth) {
        this.docFitWidth = docFitWidth;
    }

    public void setImageURL(final String url, int width, int height) {
        // A load still running is cancelled, so an older image cannot replace this one.
        if (loadThread != null) {
            loadThread.interrupt();
        }
        // Both values must be non-zero to get a white board of that size; otherwise the view keeps
        // showing what it had.
        if (url.equals("") || url.equals("#")) {
            if (width != 0 && height != 0) {
                bitmapWidth = width;
                bitmapHeight = height;
                handler.sendEmptyMessage(GET_WHITE_BOARD);
            }
            return;
        }
        // Each call starts a new thread. loadThread keeps only the newest, which is the one
        // release or the next call interrupts; an interrupted load shows nothing.
        loadThread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL uri = new URL(url);
                    conn = (HttpURLConnection) uri.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        Message msg = Message.obtain();
                        msg.obj = bitmap;
                        msg.what = GET_DATA_SUCCESS;
                        // The flag is checked only after download and decode, so a superseded load
                        // still does its network work but sends nothing.
                        if (!isInterrupted()) {
                            handler.sendMessage(msg);
                        }
                        is.close();
                    } else {
                        // Any status other than 200 sends SERVER_ERROR, which handler ignores.
                        handler.sendEmptyMessage(SERVER_ERROR);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(NETWORK_ERROR);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        loadThread.start();
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }


    public CoverView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        ELog.i("CoverView", "density:" + density);
    }

    private void computeDrawRect() {
        // Stretches over the whole view in pixels, ignoring the aspect ratio and the scaled size.
        if (scaleType == FIT_XY) {
            drawRect = new RectF(0, 0, getWidth(), getHeight());
        } else if (viewWidth != 0 && viewHeight != 0) {
            // Centres in dp, then multiplies by density. At density 3 with view 360x200 and scaled
            // 333x200: left 13, top 0, right 347, bottom 200, giving 39,0,1041,600 px. right
            // mirrors left, so both margins match even when the difference is odd.
            int left = (viewWidth - scaledWidth) / 2;
            int top = (int) Math.ceil((viewHeight - scaledHeight) / 2f);
            int right = viewWidth - left;
            int bottom = top + scaledHeight;
            float leftF = left * density;
            float topF = top * density;
            float rightF = right * density;
            float bottomF = bottom * density;
            Log.i("CoverView", "draw: leftF:" + leftF + " topF:" + topF + " rightF:" + rightF + " bottomF:" + bottomF);
            // Pins the image to the top. With 360x216 dp at density 3 it ends at 648 px, below a
            // 600 px view, so the bottom is cut off.
            if (docFitWidth) {
                topF = 0;
                bottomF = scaledHeight * density;
            }
            drawRect = new RectF(leftF, topF, rightF, bottomF);
        }
    }

}

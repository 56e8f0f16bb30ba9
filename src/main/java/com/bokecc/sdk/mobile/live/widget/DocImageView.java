/*
 * Shows one document page with whiteboard strokes painted over it. Strokes collect in drawInfo
 * through addDrawPath or drawPath. startDrawing makes a new bitmap, lays down a base, lets
 * drawInfo paint onto it through the shared canvas, and posts the result to the view.
 * setBackgroundBitmap picks the page: SDK-drawn and "#" pages redraw at once, while in record mode
 * BitmapLoadTask decodes a page file and triggers the redraw when it finishes. drawPath and
 * showDrawPath redraw only while pageInfo still matches the recorded pageIndex and docId.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DocImageView extends ImageView {

	/**
	 * Reused by every startDrawing call, each time pointed at the new drawnBitmap.
	 */
	private Canvas canvas = new Canvas();

	private DrawInfo drawInfo = new DrawInfo();
	/**
	 * loadedBitmap is the decoded page image and stays free of strokes; drawnBitmap is the stroked
	 * copy, replaced on every redraw.
	 */
	private Bitmap loadedBitmap, drawnBitmap;

	private PageInfo pageInfo;
	private int pageIndex = -1;
	private String docId;
	/**
	 * Non-fast mode only: true makes startDrawing start from a blank page instead of a copy of
	 * loadedBitmap.
	 */
	private boolean needFullRedraw;
	private boolean fastDoc = false;
	/**
	 * Made only by the Context constructor. A new ARGB_8888 bitmap starts fully transparent, so
	 * clear shows an empty page.
	 */
	private Bitmap blankBitmap;
	public DocImageView(Context context) {
		super(context);
		blankBitmap = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
	}

	public DocImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addDrawPath(JSONObject pathInfo) throws JSONException {
		if (fastDoc) {
			drawInfo.addDrawInfo(pathInfo);
		} else {
			// A false return from drawInfo makes the next non-fast redraw start from a blank page;
			// fast mode always starts blank, so it ignores the result.
			if (!drawInfo.addDrawInfo(pathInfo))
				needFullRedraw = true;
		}
	}

	public void clear() {
		// The image swap is posted to the UI thread, while drawInfo is cleared at once on the
		// caller's thread.
		post(new Runnable() {
			@Override
			public void run() {
				setImageBitmap(blankBitmap);
			}
		});

		drawInfo.clear();
	}

	public void clearDrawInfo() {
		ELog.i("DocImageView", "clearDrawInfo");
		post(new Runnable() {
			@Override
			public void run() {
				setImageBitmap(blankBitmap);
			}
		});
		drawInfo.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * With isDrawRecord true, or on another page, the stroke is only stored and waits for a later
	 * startDrawing.
	 */
	public void drawPath(JSONObject pathInfo, boolean isDrawRecord)
			throws JSONException {
		if (fastDoc) {
			drawInfo.addDrawInfo(pathInfo);
		} else {
			if (!drawInfo.addDrawInfo(pathInfo))
				needFullRedraw = true;
		}
		if (pageInfo != null
				&& (pageInfo.getPageIndex() == pageIndex && pageInfo.getDocId()
						.equals(docId)) && !isDrawRecord)
			startDrawing();
	}

    public void release() {
        if (blankBitmap != null && !blankBitmap.isRecycled()) {
            blankBitmap.recycle();
        }
    }

	public void setBackgroundBitmap(PageInfo pageInfo) {
		setBackgroundBitmap(pageInfo, false, null);
	}

	public void setFastDoc(boolean fastDoc) {
		this.fastDoc = fastDoc;
	}

	public void showDrawPath(boolean isDrawRecord) {
		if (pageInfo != null
				&& (pageInfo.getPageIndex() == pageIndex && pageInfo.getDocId()
						.equals(docId)) && !isDrawRecord)
			startDrawing();
	}

	public void startDrawing() {
		if (fastDoc) {
			if (pageInfo == null || pageInfo.getWidth() == 0
					|| pageInfo.getHeight() == 0) {
				ELog.e("DocImageView", "startDrawing failed, pageInfo data is invalid");
				return;
			}
		}
		if (fastDoc) {
			drawnBitmap = Bitmap.createBitmap(pageInfo.getWidth(),
					pageInfo.getHeight(), Bitmap.Config.ARGB_8888);
			if (!drawnBitmap.isRecycled()) {
				canvas.setBitmap(drawnBitmap);
				Paint newP = new Paint();
				// An alpha-0 paint leaves the new bitmap transparent, so only the strokes show.
				newP.setARGB(0, 255, 255, 255);
				if (pageInfo.isUseSDk()) {
					canvas.drawRect(0, 0, pageInfo.getWidth(),
							pageInfo.getHeight(), newP);
				} else {
					canvas.drawRect(0, 0, 1000, 600, newP);
				}
			}

			if (drawInfo != null)
				drawInfo.startDrawing(pageInfo, canvas);

			post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(drawnBitmap);
				}
			});

		} else {
			// SDK pages get a transparent page-sized base; other pages get an opaque white
			// 1000x600 base.
			if (needFullRedraw) {
				if (pageInfo.isUseSDk())
					drawnBitmap = Bitmap.createBitmap(pageInfo.getWidth(),
							pageInfo.getHeight(), Bitmap.Config.ARGB_8888);
				else
					drawnBitmap = Bitmap.createBitmap(1000, 600,
							Bitmap.Config.ARGB_8888);

				if (!drawnBitmap.isRecycled()) {
					canvas.setBitmap(drawnBitmap);
					Paint newP = new Paint();

					if (pageInfo.isUseSDk()) {
						newP.setARGB(0, 255, 255, 255);
						canvas.drawRect(0, 0, pageInfo.getWidth(),
								pageInfo.getHeight(), newP);
					} else {
						newP.setARGB(255, 255, 255, 255);
						canvas.drawRect(0, 0, 1000, 600, newP);
					}
				}
			} else {
				// With no usable page image nothing is drawn; the strokes wait for
				// applyLoadedBitmap.
				if (loadedBitmap == null || loadedBitmap.isRecycled())
					return;
				drawnBitmap = Bitmap.createBitmap(loadedBitmap.getWidth(),
						loadedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				canvas.setBitmap(drawnBitmap);
				canvas.drawBitmap(loadedBitmap, 0, 0, null);
			}

			if (drawInfo != null)
				drawInfo.startDrawing(pageInfo, canvas);

			post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(drawnBitmap);
				}
			});

		}
	}

	/**
	 * filepath is read only when isRecord is true. For a URL page outside record mode only
	 * pageInfo changes here; pageIndex and docId keep their old values.
	 */
	public void setBackgroundBitmap(PageInfo pageInfo, boolean isRecord,
			String filepath) {
		this.pageInfo = pageInfo;
		if (pageInfo.isUseSDk()) {
			pageIndex = pageInfo.getPageIndex();
			docId = pageInfo.getDocId();
			if (!fastDoc)
				needFullRedraw = true;

			startDrawing();
			return;
		}

		if ("#".equals(pageInfo.getPageUrl())) {
			pageIndex = pageInfo.getPageIndex();
			docId = pageInfo.getDocId();
			if (!fastDoc)
				needFullRedraw = true;
			startDrawing();
		} else {
			if (!fastDoc)
				needFullRedraw = false;

			if (isRecord) {
				new BitmapLoadTask().execute(filepath);
			}

		}
	}

	private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Captured when the task is created, so onPostExecute can compare by reference with the
		 * page current when the task finishes.
		 */
		private final PageInfo page = pageInfo;

		@Override
		protected Bitmap doInBackground(String... param) {
			String filepath = param[0];
			return BitmapFactory.decodeFile(filepath);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// decodeFile gives null for a missing or undecodable file, and then nothing changes;
			// nor does a load for a page that another page has replaced meanwhile.
			if (result == null || page != pageInfo)
				return;
			applyLoadedBitmap(result);
		}
	}

	/**
	 * Runs on the UI thread and takes the page identity from pageInfo, the page the load was
	 * started for.
	 */
	private void applyLoadedBitmap(Bitmap bitmap) {
		// Kept as the base that later non-full redraws copy, so strokes never land on it directly.
		loadedBitmap = bitmap;
		pageIndex = pageInfo.getPageIndex();
		docId = pageInfo.getDocId();
		startDrawing();
	}
}

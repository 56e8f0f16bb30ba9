/*
 * Keeps whiteboard drawing commands parsed from JSON, grouped by document id and then page number,
 * and replays one page of them onto a canvas. addDrawInfo either builds a DrawGraphic subclass and
 * stores it through addGraphic, or applies a clear, undo or delete-by-id to the stored lists.
 * startDrawing draws the list for the page named in a PageInfo in insertion order, so later
 * strokes cover earlier ones. Every shape stores coordinates as fractions of the canvas and scales
 * them by the canvas size at draw time.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 画笔数据信息类
 */
public class DrawInfo {
	/**
	 * map1 <String, Map<Integer, List<DrawGraphic>>>
	 * 								docId   pageId
	 * map2                  Integer pageId    list点集合
	 * List<DrawGraphic>     所有点集合
	 * */
	private Map<String, Map<Integer, List<DrawGraphic>>> drawingData = new HashMap<String, Map<Integer, List<DrawGraphic>>>();

	/**
	 * 清空画笔数据
	 */
	public void clear(){
		drawingData.clear();
	}

	/**
	 * A missing docid leaves the key null, which HashMap accepts, and a missing page files the
	 * command under -1. A missing type or a malformed shape body throws JSONException. Returns
	 * false only for type 6, and true for every other type, including unknown ones that change
	 * nothing.
	 */
	public boolean addDrawInfo(JSONObject object) throws JSONException {
		DrawGraphic drawtrail = null;
		int type = object.getInt("type");

		String docid = null;
		try {
			docid = object.getString("docid");
		} catch (JSONException e) {
			Log.e("DrawInfo", "docid is null, draw info type is " + type);
		}

		int page = -1;
		try {
			page = object.getInt("page");
		} catch (JSONException e) {
			Log.e("DrawInfo", "page is null, draw info type is " + type);
		}

		String drawId = "";
		// Only delete commands (type 9) read the drawid here; shapes read their own in the
		// DrawGraphic constructor.
		if (type == 9 && object.has("drawid")) {
			drawId = object.getString("drawid");
		}

		switch (type) {
		case 0://清空
			if (drawingData.containsKey(docid)) {
				if (drawingData.get(docid).containsKey(page)) {
					drawingData.get(docid).get(page).clear();
				}
			}
			break;
		// Removes the most recently added graphic on that page; an empty or absent page is left
		// alone.
		case 1://撤销
			if (drawingData.containsKey(docid)) {
				if (drawingData.get(docid).containsKey(page)) {
					List<DrawGraphic> drawGraphicList = drawingData.get(docid).get(page);
					if (drawGraphicList != null && drawGraphicList.size() > 0) {
						drawGraphicList.remove(drawGraphicList.size() - 1);
					}
				}
			}
			break;
		case 2: //画笔
			drawtrail = new PathGraphic(object);
			addGraphic(docid, page, drawtrail);
			break;
		case 3: //矩形
			drawtrail = new RectGraphic(object);
			addGraphic(docid, page, drawtrail);
			break;
		case 4: //椭圆
			drawtrail = new OvalGraphic(object);
			addGraphic(docid, page, drawtrail);
			break;
		case 5: //文本
			drawtrail = new TextGraphic(object);
			addGraphic(docid, page, drawtrail);
			break;
		// Clears every page of this document only, unlike types 7 and 8, which drop all documents.
		case 6://清屏
			if (drawingData.containsKey(docid)) {
				Map<Integer, List<DrawGraphic>> pageDrawData = drawingData.get(docid);
				if (pageDrawData != null) {
					pageDrawData.clear();
				}
			}
			return false;
		case 7:
		case 8://清空
			drawingData.clear();
			break;
		case 9:
			// Removes every graphic on the page whose drawid equals the command's; an empty drawid
			// in the command removes nothing.
			if (!TextUtils.isEmpty(drawId) && drawingData.containsKey(docid)) {
				if (drawingData.get(docid).containsKey(page)) {
					List<DrawGraphic> drawGraphicList = drawingData.get(docid).get(page);
					Iterator<DrawGraphic> it = drawGraphicList.iterator();
					while (it.hasNext()) {
						DrawGraphic draw = it.next();
						if (!TextUtils.isEmpty(draw.drawId) && draw.drawId.equals(drawId)) {
							it.remove();
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void startDrawing(PageInfo pageInfo, Canvas canvas){
		// Nothing is drawn when the document or page has no stored list, and null entries in the
		// list are skipped.
		if (pageInfo != null && canvas != null) {
			int currentPage = pageInfo.getPageIndex();
			String currentDocId = pageInfo.getDocId();
			if (drawingData == null) {
				ELog.e("DrawInfo", "drawingData == null");
				return;
			}
			Map<Integer, List<DrawGraphic>> map = drawingData.get(currentDocId);
			if (map == null) {
				return;
			}
			List<DrawGraphic> drawGraphicList = map.get(currentPage);
			if (drawGraphicList == null) {
				ELog.e("DrawInfo", "drawGraphicList == null , pageIndex =" + currentPage);
				return;
			}

			for (int i = 0; i < drawGraphicList.size(); i++) {
				DrawGraphic drawGraphic = drawGraphicList.get(i);
				if (drawGraphic != null) {
					drawGraphic.draw(canvas);
				}
			}
		} else {
			ELog.e("DrawInfo", "startDrawing pageInfo == null?" + (pageInfo == null) + " canvas == null ?" + (canvas == null));
		}
	}

	/** 将画笔数据添加到集合中保存 */
	private void addGraphic(String docid, int page, DrawGraphic graphic) {
		// A text graphic first removes earlier graphics on the same page with the same non-empty
		// drawid, so re-sent text replaces the old text instead of stacking on it. This happens
		// only when the document already has data.
		if (drawingData.containsKey(docid)) {
			if (graphic instanceof TextGraphic) {
				List<DrawGraphic> drawGraphicList = drawingData.get(docid).get(page);
				if (drawGraphicList != null && drawGraphicList.size() > 0) {
					Iterator<DrawGraphic> it = drawGraphicList.iterator();
					while (it.hasNext()) {
						DrawGraphic draw = it.next();
						if (!TextUtils.isEmpty(draw.drawId) && draw.drawId.equals(graphic.drawId)) {
							it.remove();
						}
					}
				}
			}
			if (drawingData.get(docid).containsKey(page)) {
				drawingData.get(docid).get(page).add(graphic);
			} else {
				List<DrawGraphic> drawGraphicList = new ArrayList<DrawGraphic>();
				drawGraphicList.add(graphic);
				drawingData.get(docid).put(page, drawGraphicList);
			}
		} else {
			List<DrawGraphic> drawGraphicList = new ArrayList<DrawGraphic>();
			drawGraphicList.add(graphic);

			Map<Integer, List<DrawGraphic>> map = new HashMap<Integer, List<DrawGraphic>>();
			map.put(page, drawGraphicList);

			drawingData.put(docid, map);
		}
	}

	/** 将color(int类型)转换成rgb */
	private int[] toRgbArray(int color) {
		// Pads the hex form to six digits and reads two digits per channel: 0xFF0000 gives 255, 0,
		// 0, and 255 becomes 0000ff, giving 0, 0, 255.
		int[] rgb = new int[3];
		StringBuilder colorStr = new StringBuilder(Integer.toHexString(color));
		int len = colorStr.length();
		for (int i = 0; i < (6 - len); i++) {
			colorStr.insert(0, "0");
		}
		rgb[0] = Integer.parseInt(colorStr.substring(0, 2), 16);
		rgb[1] = Integer.parseInt(colorStr.substring(2, 4), 16);
		rgb[2] = Integer.parseInt(colorStr.substring(4, 6), 16);
		return rgb;
	}

	/**
	 * Shared base that builds a stroke paint from alpha, color and thickness and keeps the
	 * optional drawid, which is empty when absent.
	 */
	private abstract class DrawGraphic {
		protected Paint paint = new Paint();
		protected String drawId;

		public DrawGraphic(JSONObject draw) throws JSONException {
			// alpha is a fraction from 0 to 1; 0.5 gives 127 because the cast truncates 127.5.
			int alpha = (int)(draw.getDouble("alpha") * 255);
			int intColor = draw.getInt("color");
			int[] color = toRgbArray(intColor);

			paint.setARGB(alpha, color[0], color[1], color[2]);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(draw.getInt("thickness"));
			paint.setAntiAlias(true);

			if (draw.has("drawid")) {
				drawId = draw.getString("drawid");
			} else {
				drawId = "";
			}
		}

		public abstract void draw(Canvas canvas);
	}

	private class PathGraphic extends DrawGraphic {
		private List<Map<String, Double>> points = new ArrayList<Map<String, Double>>();
		
		public PathGraphic(JSONObject draw) throws JSONException  {
			super(draw);
			JSONArray jsonArray = draw.getJSONArray("draw");
			Map<String, Double> map = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject pointObj = (JSONObject) jsonArray.get(i);
				double x = pointObj.getDouble("x");
				double y = pointObj.getDouble("y");
				
				map = new HashMap<String, Double>();
				map.put("x", x);
				map.put("y", y);
				points.add(map);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			// Each point is a fraction of the canvas, so x 0.25 on an 800-pixel-wide canvas lands
			// at 200. The first point starts the path, so at least one point is required.
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();

			final Path path = new Path();
			path.moveTo(
					(float)(canvasWidth * points.get(0).get("x")),
					(float)(canvasHeight * points.get(0).get("y")));
			for (Map<String, Double> point : points.subList(1, points.size())) {
				path.lineTo(
						(float)(canvasWidth * point.get("x")),
						(float)(canvasHeight * point.get("y")));
			}
			canvas.drawPath(path, paint);
		}

	}

	private class RectGraphic extends DrawGraphic {
		private float x;
		private float y;
		private float width;
		private float height;

		public RectGraphic(JSONObject draw) throws JSONException {
			super(draw);
			JSONObject rectInfo = draw.getJSONObject("draw");
			x = (float)rectInfo.getDouble("x");
			y = (float)rectInfo.getDouble("y");
			width = (float)rectInfo.getDouble("width");
			height = (float)rectInfo.getDouble("height");
		}

		@Override
		public void draw(Canvas canvas) {
			// Edges are truncated to whole pixels: x 0.1 and width 0.2 on a 1000-pixel-wide canvas
			// give left 100 and right 300.
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();
			canvas.drawRect(new Rect(
					(int) (x * canvasWidth),
					(int) (y * canvasHeight),
					(int) ((x + width) * canvasWidth),
					(int) ((height + y) * canvasHeight)),
					paint);
		}
	}
	
	private class OvalGraphic extends DrawGraphic {
		private float x;
		private float y;
		private float widthRadius;
		private float heightRadius;

		public OvalGraphic(JSONObject draw) throws JSONException {
			super(draw);
			JSONObject ovalInfo = draw.getJSONObject("draw");
			x = (float)ovalInfo.getDouble("x");
			y = (float)ovalInfo.getDouble("y");
			widthRadius = (float)ovalInfo.getDouble("widthRadius");
			heightRadius = (float)ovalInfo.getDouble("heightRadius");
		}

		@Override
		public void draw(Canvas canvas) {
			// (x, y) is the bottom-right corner of the bounding box, and the radii are doubled to
			// reach the other corner: x 0.5 and widthRadius 0.1 on a 1000-pixel-wide canvas span
			// 300 to 500.
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();
			canvas.drawOval(new RectF(
					(x - widthRadius * 2) * canvasWidth,
					y * canvasHeight - heightRadius * 2 * canvasHeight,
					x * canvasWidth,
					y * canvasHeight),
					paint);
		}
	}

	private class TextGraphic extends DrawGraphic {
		private float x;
		private float y;
		private String label;
		private TextPaint textPaint;

		public TextGraphic(JSONObject draw) throws JSONException {
			super(draw);
			JSONObject textInfo = draw.getJSONObject("draw");
			x = (float)textInfo.getDouble("x");
			y = (float)textInfo.getDouble("y");
			label = textInfo.getString("label");
			if (textInfo.has("width")) {
				textInfo.getInt("width");
			}
			if (textInfo.has("height")) {
				textInfo.getInt("height");
			}

			// The text paint copies the stroke paint's color and alpha but fills the glyphs, at
			// the size given in the draw body.
			textPaint = new TextPaint(paint);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(textInfo.getInt("size"));
		}

		@Override
		public void draw(Canvas canvas) {
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();
			// split gives one entry for a label without line breaks, including an empty label, so
			// such labels take the single-line branch.
			String[] textArray = label.split("\n");
			if (textArray.length == 1) {
				// The canvas is shifted to the scaled position plus one text size, which puts the
				// baseline below y. drawText then adds the raw x and y on top, and the reverse
				// translate restores the canvas for later graphics.
				canvas.translate(x * canvasWidth, y * canvasHeight + textPaint.getTextSize());
				canvas.drawText(label, x, y, textPaint);
				canvas.translate(-x * canvasWidth, -(y * canvasHeight + textPaint.getTextSize()));
			}else if (textArray.length > 1){//多行文本
				for(int i = 0; i < textArray.length ; i ++){
					// Line i is shifted down by i + 1 text sizes, so the lines stack one text size
					// apart.
					canvas.translate(x * canvasWidth, y * canvasHeight + textPaint.getTextSize() * (i + 1));
					canvas.drawText(textArray[i], x, y, textPaint);
					canvas.translate(-x * canvasWidth, -(y * canvasHeight + textPaint.getTextSize() * (i + 1)));
				}
			}
		}
	}

}

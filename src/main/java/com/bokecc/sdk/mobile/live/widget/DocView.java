/*
 * Shows a live document as a DocWebView with a DocImageView stacked above it, both filling this
 * layout. Nearly every public method forwards to the web view behind a null check. clearDrawInfo,
 * setDocScaleType and release also reach the image view. The document mode set through
 * setDocModeType is read only when posted history data is applied. Once release nulls the web
 * view, the null-checked forwards do nothing.
 */
package com.bokecc.sdk.mobile.live.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.logging.ELog;

public class DocView extends RelativeLayout {
	private static final String TAG = DocView.class.getSimpleName();

	private DocWebView webView;
	private DocImageView imageView;
	private Context context;

	/**
	 * Null until setDocModeType is called; null counts as a non-free mode, so history metadata is
	 * still applied.
	 */
	private DWLive.DocModeType docModeType;

	/**
	 * Unlike the other two constructors, this one keeps the application context and builds both
	 * children with it.
	 */
	public DocView(Context context) {
		super(context);
		this.context = context.getApplicationContext();
		initViews();
	}

	public DocView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public DocView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initViews();
	}

	/**
	 * Both children share one LayoutParams instance that fills the parent and centres; the image
	 * view is added last, so it is drawn over the web view.
	 */
	private void initViews(){
		webView = new DocWebView(context);
		imageView = new DocImageView(context);

		LayoutParams layoutParam = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParam.addRule(CENTER_IN_PARENT);
		webView.setLayoutParams(layoutParam);
		imageView.setLayoutParams(layoutParam);

		this.addView(webView);
		this.addView(imageView);
	}

	public void loadDpFramework(String dpUrl){
		ELog.d(TAG, "loadDpFramework mWebView = null ? " + (webView == null));
		if (webView != null){
			webView.loadDpFramework(dpUrl);
		}
	}

	public void changePage(String pageData){
		ELog.i(TAG, "changePage (mWebView != null ? " + (webView != null) + ").");
		if (webView != null){
			webView.changePage(pageData);
		}
	}

	/**
	 * checkWebViewAttach runs first, then the work is posted to the web view's message queue; the
	 * runnable re-reads the field when it runs, so a release that nulls webView in between turns
	 * it into a no-op.
	 */
	public void showHistoryDocData(final String historyDocData){
			ELog.d(TAG, "showHistoryDocData");
			webView.checkWebViewAttach();
			webView.post(new Runnable() {
				@Override
				public void run() {
					// 历史动态ppt绘制
					ELog.i(TAG, "posting history data: historyDocData == null?" + (historyDocData == null) + "---webView == null?" + (webView == null));
					if (historyDocData != null && webView != null) {
						// 显示历史动态ppt数据
						ELog.i(TAG, "show history doc data. historyDocData");
						// In FREE_MODE the history metadata is dropped instead of being passed to
						// the web view.
						if (docModeType != DWLive.DocModeType.FREE_MODE) {
							webView.setHistoryMeta(historyDocData);
						}
					}
				}
			});
	}

	public void docReload(){
		ELog.d(TAG, "docReload mWebView = null ? " + (webView == null));
		if (webView != null){
			webView.webviewReload();
		}
	}

	public void recover(){
		if (webView != null){
			webView.recover();
		}
	}

	public void animationChange(String animJson){
		if (webView != null){
			webView.animationChange(animJson);
		}
	}

	public void changeBackgroundColor(String color){
		if (webView != null){
			webView.setBackgroundColor(color);
		}
	}

	public void cacheAndDraw(String cacheImagePath){
		if (webView != null){
			webView.cacheAndDraw(cacheImagePath);
		}
	}

	public void clearDrawInfo(){
		// 清理image画布
		if (imageView != null){
			imageView.clearDrawInfo();
		}
		// 清理webView画布
		if (webView != null){
			webView.clearDrawInfo();
		}
	}

	public void setDocModeType(DWLive.DocModeType docModeType) {
		this.docModeType = docModeType;
	}

	public void setTouchEventListener(TouchEventListener touchEventListener){
		if (webView != null){
			webView.setTouchEventListener(touchEventListener);
		}
	}

	public boolean isDocFitWidth() {
       return  webView.isDocFitWidth();
	}

	public void setScrollable(boolean scrollable){
		if (webView != null){
			webView.setScrollable(scrollable);
		}
	}

	/**
	 * Document-level scale modes; setDocScaleType passes them to the web view as they are and maps
	 * them onto ImageView scale types for the image view.
	 */
	public enum ScaleType{
		CENTER_INSIDE, FIT_XY, CROP_CENTER
	}

	public DocWebView getWebView() {
		return webView;
	}

	public DocImageView getImageView() {
		return imageView;
	}

	public void setDocViewListener(DocWebView.DocViewEventListener listener){
		if (webView != null){
			webView.setDocViewListener(listener);
		}
	}

	/**
	 * The image view gets FIT_XY for FIT_XY, CENTER_CROP for CROP_CENTER, and FIT_CENTER for
	 * everything else, including CENTER_INSIDE and null.
	 */
	public void setDocScaleType(ScaleType scaleType){
		if (webView != null){
			webView.setScaleType(scaleType);
		}

		if (imageView != null){
			if (scaleType == ScaleType.FIT_XY){
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}else if (scaleType == ScaleType.CROP_CENTER){
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
	}

	public void setDocFitWidth(boolean docFitWidth){
		if (webView != null){
			webView.setDocFitWidth(docFitWidth);
		}
	}

	public interface TouchEventListener{
		void onTouchEvent(MotionEvent event);
	}

	/**
	 * Gives each child fresh fill-parent params without the CENTER_IN_PARENT rule from initViews,
	 * and centres them through this layout's gravity instead.
	 */
	public void setDocLayoutParams(int pageWidth, int pageHeight, boolean docFitWidth, boolean scrollable){
		webView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		setGravity(Gravity.CENTER);
	}

	/**
	 * Applies the same reset as setDocLayoutParams on each configuration change, with each child
	 * guarded by a null check.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		if (webView != null){
			webView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (imageView != null){
			imageView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		}

		setGravity(Gravity.CENTER);
	}

	/**
	 * Children are detached first, then the web view is stopped, cleared and destroyed. Any
	 * exception is printed and swallowed, so the image view is still released, but webView keeps
	 * its reference if a step before the final assignment throws.
	 */
	public void release(){
		if(null != webView){
			try {
				removeAllViews();
				webView.release();
				webView.stopLoading();
				webView.removeAllViews();
				webView.setWebChromeClient(null);
				webView.clearCache(true);
				webView.clearHistory();
				webView.clearView();
				webView.freeMemory();
				webView.destroy();
				webView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (imageView != null){
			imageView.release();
		}
	}

}

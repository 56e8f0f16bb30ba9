/*
 * Holds the state of one document page: ids, names, page position, a page url and a display size.
 * The constructor reads the live form, and setHistoryPageInfo reads the history form, which uses
 * different keys for the id and the page counts. Both paths pass the raw url through
 * HttpUtil.getUrl along with the https flag. Size falls back to 1000 by 600 when absent, and the
 * history form also replaces a zero.
 */
package com.bokecc.sdk.mobile.live.pojo;

import com.bokecc.sdk.mobile.live.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文档播放相关信息 
 *
 */
public class PageInfo {

	private String docId;
	private String docName;
    /**
     * Filled only by the constructor, while docName is filled only by setHistoryPageInfo, so each
     * path leaves the other name null.
     */
    private String fileName;
	private int pageIndex;
	private int totalPage;
	private String pageUrl;
	private boolean useSDk;
	private int height;
	private int width;

	public PageInfo() {
	}

	public PageInfo(JSONObject docJsonObject, boolean enableHttps) throws JSONException {
		docId = docJsonObject.getString("docid");
        fileName = docJsonObject.getString("fileName");
		pageIndex = docJsonObject.getInt("page");
		totalPage = docJsonObject.getInt("totalPage");
		pageUrl = HttpUtil.getUrl(docJsonObject.getString("url"), enableHttps);
		useSDk = docJsonObject.getBoolean("useSDK");

		// Only a missing key falls back here, and an explicit 0 is kept; setHistoryPageInfo
		// instead turns 0 into the default.
		if (docJsonObject.has("height")) {
			height = docJsonObject.getInt("height");
		} else {
			height = 600;
		}
		if (docJsonObject.has("width")) {
			width = docJsonObject.getInt("width");
		} else {
			width = 1000;
		}
	}

	public String getDocId() {
		return docId;
	}

    public String getDocName() {
        return docName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getHeight() {
		return height;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getWidth() {
		return width;
	}

	public boolean isUseSDk() {
		return useSDk;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

    public void setDocName(String docName) {
        this.docName = docName;
    }

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Requires docName, encryptDocId, pageNum, docTotalPage, url and useSDK. A missing key throws
	 * JSONException after the earlier fields may already be set.
	 */
	public void setHistoryPageInfo(JSONObject docJsonObject, boolean enableHttps) throws JSONException {

		// 历史文档，没有返回fileName
        docName = docJsonObject.getString("docName");
		docId = docJsonObject.getString("encryptDocId");
		if (docJsonObject.has("height")) {
			// Example: height 0 gives 600, while height 720 stays 720.
			height = docJsonObject.getInt("height") != 0 ? docJsonObject.getInt("height") : 600;
		} else {
			height = 600;
		}

		if (docJsonObject.has("width")) {
			width = docJsonObject.getInt("width") != 0 ? docJsonObject.getInt("width") : 1000;
		} else {
			width = 1000;
		}
		// History records name the page number pageNum and the total docTotalPage, instead of page
		// and totalPage.
		pageIndex = docJsonObject.getInt("pageNum");
		totalPage = docJsonObject.getInt("docTotalPage");
		pageUrl = HttpUtil.getUrl(docJsonObject.getString("url"), enableHttps);
		useSDk = docJsonObject.getBoolean("useSDK");
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public void setUseSDk(boolean useSDk) {
		this.useSDk = useSDk;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public String toString() {
		// Prints only id, page index and url.
		final StringBuilder sb = new StringBuilder("PageInfo{");
		sb.append("docId='").append(docId).append('\'');
		sb.append(", pageIndex=").append(pageIndex);
		sb.append(", pageUrl='").append(pageUrl).append('\'');
		sb.append('}');
		return sb.toString();
	}
}

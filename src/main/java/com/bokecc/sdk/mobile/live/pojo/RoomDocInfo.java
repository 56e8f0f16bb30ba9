/*
 * Parses the document shown in a live room into its metadata and a set of pages keyed by page
 * index. The constructor reads the top-level fields, then turns each "pages" entry into a Page and
 * stores it under its own pageIndex. Lookups therefore go by index rather than by array position.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间文档信息
 */

public class RoomDocInfo {

    private String docId;
    private String docName;
    private int mode;
    private int docTotalPage;
    private String iconSrc;
    private SparseArray<Page> pages;

    /**
     * docId, docName and iconSrc use optString and become empty strings when absent. mode,
     * docTotalPage and pages are required and throw JSONException.
     */
    public RoomDocInfo(JSONObject json) throws JSONException {
        this.docId = json.optString("docId");
        this.docName = json.optString("docName");
        this.mode = json.getInt("mode");
        this.docTotalPage = json.getInt("docTotalPage");
        this.iconSrc = json.optString("iconSrc");
        this.pages = new SparseArray<>();
        JSONArray jsonArray = json.getJSONArray("pages");
        Page page;
        for (int i = 0; i < jsonArray.length(); i++) {
            page = new Page(jsonArray.getJSONObject(i));
            // Pages are keyed by their own index. If two entries share a pageIndex, the later one
            // replaces the earlier, and gaps are allowed, so pages.size() can differ from
            // docTotalPage.
            this.pages.put(page.getPageIndex(), page);
        }
    }

    public String getDocId() {
        return docId;
    }

    public String getDocName() {
        return docName;
    }

    public int getDocTotalPage() {
        return docTotalPage;
    }

    public String getIconSrc() {
        return iconSrc;
    }

    public int getMode() {
        return mode;
    }

    public SparseArray<Page> getPages() {
        return pages;
    }

    public class Page {
        private int pageIndex;
        private String title;
        private String src;

        /**
         * Only pageIndex is required. title and src default to empty strings.
         */
        public Page(JSONObject json) throws JSONException {
            this.pageIndex = json.getInt("pageIndex");
            this.title = json.optString("title");
            this.src = json.optString("src");
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public String getSrc() {
            return src;
        }

        public String getTitle() {
            return title;
        }
    }
}

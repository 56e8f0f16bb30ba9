/*
 * Keeps drawing records grouped by page number and hands out a time-sorted copy of one page on
 * request. Both add methods create a page's list on first use and then append the record. Reads
 * never change the stored lists, so callers may remove entries from what they receive without
 * losing stored records.
 */
package com.bokecc.sdk.mobile.live.replay.doc;

import android.util.SparseArray;

import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DrawDataStore {
    /**
     * Maps each page number to that page's records in insertion order; sorting happens only when a
     * page is read.
     */
    private SparseArray<List<ReplayDrawData>> dataByPage = new SparseArray<>();

    public void addData(ReplayDrawData drawData) {
        if (dataByPage == null) {
            dataByPage = new SparseArray<>();
        }

        int pageIndex = drawData.getPageNum();
        List<ReplayDrawData> pageData = dataByPage.get(pageIndex);

        if (pageData == null) {
            pageData = new LinkedList<>();
            dataByPage.put(drawData.getPageNum(),pageData);
        }


        // 插入到最后一个元素之后（列表为空时插入头部），读取时会按时间排序
        int index = 0;
        for (int i = 0; i < pageData.size(); i++) {
            index = i + 1;
        }

        // The item goes after the current last item, so records of equal time keep the order in
        // which they were added through the stable sort on reading.
        pageData.add(index,drawData);
    }

    public void addData(ReplayDrawData drawData, boolean isSnapshot) {
        if (dataByPage == null) {
            dataByPage = new SparseArray<>();
        }

        int pageIndex = drawData.getPageNum();
        List<ReplayDrawData> pageData = dataByPage.get(pageIndex);

        if (pageData == null) {
            pageData = new LinkedList<>();
            dataByPage.put(drawData.getPageNum(),pageData);
        }

        // A plain append, the same position the other overload reaches through its index loop.
        pageData.add(drawData);
    }

    public void clear() {
        if (dataByPage != null) {
            dataByPage.clear();
        }
    }

    /**
     * Same as readDrawFromMemCache, so each call returns a new sorted copy.
     */
    public List<ReplayDrawData> readData(int page) {
        return readDrawFromMemCache(page);
    }

    /**
     * Returns a new empty list when nothing is stored for the page, so callers never get null.
     */
    public List<ReplayDrawData> readDrawFromMemCache(int page) {
        if (dataByPage == null) {
            return new LinkedList<>();
        }

        List<ReplayDrawData> pageData = dataByPage.get(page);

        if (pageData == null) {
            return new LinkedList<>();
        }

        // Copying first keeps the stored list in insertion order, unaffected by sorting or by
        // callers removing entries from the result.
        LinkedList<ReplayDrawData> shotList = new LinkedList<>();
        shotList.addAll(pageData);

        // Sorts ascending by time, so stored times 20, 10, 15 come back as 10, 15, 20.
        Collections.sort(shotList, new Comparator<ReplayDrawData>() {
            @Override
            public int compare(ReplayDrawData pathData, ReplayDrawData pathData1) {
                return pathData.time - pathData1.time;
            }
        });

        return shotList;
    }

}

package com.bokecc.sdk.mobile.live.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One move of the marquee: from start to end in duration units. Every key is optional and
 * defaults to 0.
 */
public class MarqueeAction implements Serializable {
    private int duration; // 移动时长
    private Point start; // 起点
    private Point end; // 终点

    public MarqueeAction(JSONObject actionJsonObj) throws JSONException {
        duration = actionJsonObj.has("duration") ? actionJsonObj.getInt("duration") : 0;
        start = new Point(actionJsonObj.has("start") ? actionJsonObj.getJSONObject("start") : new JSONObject());
        end = new Point(actionJsonObj.has("end") ? actionJsonObj.getJSONObject("end") : new JSONObject());
    }

    @Override
    public String toString() {
        return "MarqueeAction{duration=" + duration + ", start=" + start + ", end=" + end + '}';
    }

    /**
     * A position as fractions (0..1) of the view's width and height, with its alpha (0..1).
     */
    public static class Point implements Serializable {
        private float xpos;
        private float ypos;
        private float alpha;

        Point(JSONObject pointJsonObj) throws JSONException {
            xpos = pointJsonObj.has("xpos") ? (float) pointJsonObj.getDouble("xpos") : 0;
            ypos = pointJsonObj.has("ypos") ? (float) pointJsonObj.getDouble("ypos") : 0;
            alpha = pointJsonObj.has("alpha") ? (float) pointJsonObj.getDouble("alpha") : 0;
        }

        @Override
        public String toString() {
            return "{xpos=" + xpos + ", ypos=" + ypos + ", alpha=" + alpha + '}';
        }
    }
}

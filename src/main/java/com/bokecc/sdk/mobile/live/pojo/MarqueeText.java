/*
 * Holds a text part's content, font size and color, read from a nested JSON object in which every
 * key is optional. Missing strings become "", and a missing size becomes 0.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeText implements Serializable {

    private String content;// 跑马灯内容
    private int fontSize;// 设置字体显示大小
    private String color;// 设置字体显示颜色，用十六进制ARGB形式表示

    /**
     * A key that is present with the wrong type, such as a non-numeric font_size, throws
     * JSONException.
     */
    public MarqueeText(JSONObject textJsonObj) throws JSONException {
        if (textJsonObj.has("content")) {
            content = textJsonObj.getString("content");
        } else {
            content = "";
        }
        if (textJsonObj.has("font_size")) {
            fontSize = textJsonObj.getInt("font_size");
        } else {
            fontSize = 0;
        }
        if (textJsonObj.has("color")) {
            // Kept as the raw string, for example "0xffffff" from Marquee.getDefault; nothing here
            // parses it.
            color = textJsonObj.getString("color");
        } else {
            color = "";
        }
    }

    public String getColor() {
        return color;
    }

    public String getContent() {
        return content;
    }

    /**
     * Named after the JSON key font_size rather than the field.
     */
    public int getFont_size() {
        return fontSize;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFont_size(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MarqueeText{");
        sb.append("content='").append(content).append('\'');
        sb.append(", font_size=").append(fontSize);
        sb.append(", color='").append(color).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

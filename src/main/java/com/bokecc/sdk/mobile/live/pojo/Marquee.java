/*
 * Describes a moving overlay parsed from one JSON string: a loop count, a type string, optional
 * text and image parts, and a list of motion steps. Each part is built by its own class from the
 * matching nested object. Missing parts come out null, while missing scalars default to 0 or "".
 * getDefault builds a text configuration in the same JSON form the constructor reads. The class
 * and its text and image parts are Serializable.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Marquee  implements Serializable {
    private int loop;// 循环次数，负数表示无限循环
    private String type;
    private MarqueeText text;
    private List<MarqueeAction> action;
    private MarqueeImage image;

    /**
     * An empty or null string returns before any field is set, leaving loop 0 and the other fields
     * null; by contrast, a JSON object without those keys yields type "".
     */
    public Marquee(String data) throws JSONException {
        if (TextUtils.isEmpty(data)){
            return;
        }

        JSONObject jsonObject= new JSONObject(data);
        if(jsonObject.has("loop")){
            loop=jsonObject.getInt("loop");
        }else{
            loop=0;
        }

        if(jsonObject.has("type")){
            type=jsonObject.getString("type");
        }else{
            type="";
        }

        if(jsonObject.has("text")){
            text=new MarqueeText(jsonObject.getJSONObject("text"));
        }else{
            text=null;
        }

        if (jsonObject.has("image")){
            image=new MarqueeImage(jsonObject.getJSONObject("image"));
        }else {
            image = null;
        }

        // Steps keep array order. A missing key gives null rather than an empty list, so readers
        // check for null before iterating.
        if (jsonObject.has("action")) {
            JSONArray array=jsonObject.getJSONArray("action");
            if(array!=null){
                action=new ArrayList<>();
                for(int i=0;i<array.length();i++){
                    // Each element must be an object; any other element throws JSONException and
                    // aborts the whole parse.
                    MarqueeAction marqueeAction=new MarqueeAction(array.getJSONObject(i));
                    action.add(marqueeAction);
                }
            }
        }else{
            action=null;
        }
    }

    /**
     * Builds a looping text configuration: loop -1, font size 20, color "0xffffff", and ten motion
     * steps with coordinates between 0 and 1 and alpha fixed at 0.5. The name is inserted
     * verbatim, without added quotes, as the content value. Each step starts where the previous
     * one ends, and the last ends at the first start, (0.3, 0), so the path closes. The durations
     * sum to 96.
     */
    public static String getDefault(String name) {
        return "{" +
                "\"loop\":-1," +
                "\"type\":\"text\"," +
                "\"text\":{" +
                "\"content\":" + name + "," +
                "\"font_size\":20," +
                "\"color\":\"0xffffff\"" +
                "}," +
                "\"action\":[" +
                "{\"duration\":4,\"start\":{\"xpos\":0.3,\"ypos\":0,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.4,\"alpha\":0.5}}," +
                "{\"duration\":16,\"start\":{\"xpos\":0,\"ypos\":0.4,\"alpha\":0.5},\"end\":{\"xpos\":0.8,\"ypos\":1,\"alpha\":0.5}}," +
                "{\"duration\":4,\"start\":{\"xpos\":0.8,\"ypos\":1,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.8,\"alpha\":0.5}}," +
                "{\"duration\":16,\"start\":{\"xpos\":1,\"ypos\":0.8,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.2,\"alpha\":0.5}}," +
                "{\"duration\":4,\"start\":{\"xpos\":0,\"ypos\":0.2,\"alpha\":0.5},\"end\":{\"xpos\":0.2,\"ypos\":0,\"alpha\":0.5}}," +
                "{\"duration\":12,\"start\":{\"xpos\":0.2,\"ypos\":0,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.6,\"alpha\":0.5}}," +
                "{\"duration\":8,\"start\":{\"xpos\":1,\"ypos\":0.6,\"alpha\":0.5},\"end\":{\"xpos\":0.4,\"ypos\":1,\"alpha\":0.5}}," +
                "{\"duration\":8,\"start\":{\"xpos\":0.4,\"ypos\":1,\"alpha\":0.5},\"end\":{\"xpos\":0,\"ypos\":0.7,\"alpha\":0.5}}," +
                "{\"duration\":16,\"start\":{\"xpos\":0,\"ypos\":0.7,\"alpha\":0.5},\"end\":{\"xpos\":1,\"ypos\":0.3,\"alpha\":0.5}}," +
                "{\"duration\":8,\"start\":{\"xpos\":1,\"ypos\":0.3,\"alpha\":0.5},\"end\":{\"xpos\":0.3,\"ypos\":0,\"alpha\":0.5}}" +
                "]" +
                "}";

    }

    public List<MarqueeAction> getAction() {
        return action;
    }

    public MarqueeImage getImage() {
        return image;
    }

    public int getLoop() {
        return loop;
    }

    public MarqueeText getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public void setAction(List<MarqueeAction> action) {
        this.action = action;
    }

    public void setImage(MarqueeImage image) {
        this.image = image;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void setText(MarqueeText text) {
        this.text = text;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Marquee{");
        sb.append("loop=").append(loop);
        sb.append(", type='").append(type).append('\'');
        sb.append(", text=").append(text);
        // The action list prints in the List format, with each step printed by its own toString.
        sb.append(", action=").append(action);
        sb.append(", image=").append(image);
        sb.append('}');
        return sb.toString();
    }
}

/*
 * Parses the replay play-address response into parallel per-line lists. For each video or audio
 * entry, its secureplayurl goes into the URL list and a ReplayLineParams carrying the entry's
 * index goes into the line list, so index i of both lists describes the same line.
 */
package com.bokecc.sdk.mobile.live.replay.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 回放播放信息（播放地址接口返回的 data）：
 * {"duration": 秒, "pcmtoken": 加密视频的 token（空为不加密）,
 *  "video": [{"playurl", "secureplayurl"}, ...], "audio": [{"playurl", "secureplayurl"}, ...]}，每项一条线路
 */
public class ReplayUrlInfo {
    // 各线路视频地址
    public List<String> videoSecureUrls = new ArrayList<String>();
    // 各线路音频地址
    public List<String> audioSecureUrls = new ArrayList<String>();
    public List<ReplayLineParams> videoSecureLines = new ArrayList<ReplayLineParams>();
    public List<ReplayLineParams> audioSecureLines = new ArrayList<ReplayLineParams>();
    // 时长（秒）
    private int duration;
    private String pcmToken;

    public ReplayUrlInfo(JSONObject data) throws JSONException {
        duration = data.getInt("duration");
        // optString yields an empty string when pcmtoken is absent. getInt and getJSONArray throw
        // JSONException if duration or video is missing.
        pcmToken = data.optString("pcmtoken");
        JSONArray video = data.getJSONArray("video");
        for (int i = 0; i < video.length(); i++) {
            videoSecureUrls.add(video.getJSONObject(i).getString("secureplayurl"));
            videoSecureLines.add(new ReplayLineParams(i));
        }
        // Audio may be absent, which leaves both audio lists empty.
        JSONArray audio = data.optJSONArray("audio");
        for (int i = 0; audio != null && i < audio.length(); i++) {
            audioSecureUrls.add(audio.getJSONObject(i).getString("secureplayurl"));
            audioSecureLines.add(new ReplayLineParams(i));
        }
    }

    public int getDuration() {
        return duration;
    }

    public String getPcmToken() {
        return pcmToken;
    }
}

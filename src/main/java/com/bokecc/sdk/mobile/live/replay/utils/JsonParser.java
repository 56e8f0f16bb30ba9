/*
 * Turns the raw replay-info response string into a DWResponse: either an error response with a
 * numeric code and message, or a ReplayResultInfo carrying the play URLs, token and duration.
 * Checks run in a fixed order (null input, validity flag, video list), and the first failing check
 * decides the code. Any JSON parsing failure is turned into the same 4001 code as an empty video
 * list.
 */
package com.bokecc.sdk.mobile.live.replay.utils;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayResultInfo;
import com.bokecc.sdk.mobile.live.response.DWResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Codes: 4000 for null input, 4002 for an empty isValid, 4003 for isValid equal to "false",
     * and 4001 for a missing or empty video list or a JSON error.
     */
    public static DWResponse parseRePlayInfoResult(String result) {
        if (result == null) {
            ELog.e(JsonParser.class, "get RePlayInfoResult failed , result = null");
            return new DWResponse(4000, "result is null");
        }
        try {
            ELog.v(JsonParser.class, "result:" + result);
            JSONObject jsonObject = new JSONObject(result);
            // A missing isValid key throws here and ends in the catch with 4001, not 4002.
            String isValid = jsonObject.getString("isValid");
            if (TextUtils.isEmpty(isValid)) {
                return new DWResponse(4002, "play url is invalid");
            }
            // Only the exact string "false" is rejected; any other non-empty value, such as "true"
            // or "0", continues.
            if ("false".equals(isValid)) {
                return new DWResponse(4003, "get play url failed, reason:" + jsonObject.optString("errorMsg"));
            }
            JSONArray jsonArray = jsonObject.getJSONArray("video");
            if (jsonArray == null || jsonArray.length() == 0) {
                return new DWResponse(4001, "parse result result failed , " + "reason : video label is null or length = 0");
            }
            // Only the first video entry is read; optString yields "" for a missing key.
            String playUrl = jsonArray.getJSONObject(0).optString("playurl");
            String securePlayUrl = jsonArray.getJSONObject(0).optString("secureplayurl");
            String pcmToken = "";
            String duration = "";
            // pcmtoken and duration default to "" when absent, so the result never holds null for
            // them.
            if (jsonArray.getJSONObject(0).has("pcmtoken")) {
                pcmToken = jsonArray.getJSONObject(0).optString("pcmtoken");
            }
            if (jsonArray.getJSONObject(0).has("duration")) {
                duration = jsonArray.getJSONObject(0).optString("duration");
            }
            ReplayResultInfo replayResultInfo = new ReplayResultInfo();
            replayResultInfo.setPlayUrl(playUrl);
            replayResultInfo.setSecurePlayUrl(securePlayUrl);
            replayResultInfo.setPcmToken(pcmToken);
            replayResultInfo.setDuration(duration);
            return replayResultInfo;
        } catch (JSONException e) {
            // Covers malformed input and any required key missing at any step above.
            return new DWResponse(4001, "parse result result failed , " + "reason:result can't parse a json object");
        }
    }
}

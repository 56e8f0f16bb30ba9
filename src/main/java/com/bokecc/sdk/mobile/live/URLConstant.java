package com.bokecc.sdk.mobile.live;

/**
 * Service URLs used by the live and replay parts.
 */
public class URLConstant {
    /** 签到状态，后接 "?" + 参数 */
    public static final String PUNCH_URL = "https://view.live-service.example/api/punch/status";
    /** 签到提交，后接 "?" + 参数 */
    public static final String PUNCH_COMMIT_URL = "https://view.live-service.example/api/punch/commit";
    /** 文档播放页，后接 displayMode 的值，再接 "&t=…" */
    public static final String BASE_DP_URL = "https://dp.live-service.example/dp/index.html?displayMode=";
    /** 回放登录 */
    public static final String URL_LOGIN = "https://view.live-service.example/api/replay/login";
    /** 回放播放信息 */
    public static final String URL_GET_REPLAY_INFO = "https://view.live-service.example/api/replay/play";
}

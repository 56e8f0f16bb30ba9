package com.bokecc.sdk.mobile.live;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

/**
 * 直播登录回调，由 DWLive.startLogin 在线程池线程上调用
 */
public interface DWLiveLoginListener {

    /**
     * 登录成功
     *
     * @param templateInfo 模板信息
     * @param viewer       观看者信息
     * @param roomInfo     直播间信息
     * @param publishInfo  推流端信息，服务器未返回时为null
     */
    void onLogin(TemplateInfo templateInfo, Viewer viewer, RoomInfo roomInfo, PublishInfo publishInfo);

    /**
     * 登录失败
     *
     * @param exception 登录异常
     */
    void onException(DWLiveException exception);
}

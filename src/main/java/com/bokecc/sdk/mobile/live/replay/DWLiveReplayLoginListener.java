package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Marquee;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.Viewer;

/**
 * Replay 登录授权回调
 */
public abstract class DWLiveReplayLoginListener {

    /**
     * 登录授权成功
     *
     * @param liveInfo 模板信息
     */
    public void onLogin(TemplateInfo liveInfo) {

    }


    /**
     * 登录授权成功
     *
     * @param liveInfo 模板信息
     * @param viewer    观看者信息
     */
    public void onLogin(TemplateInfo liveInfo, Viewer viewer) {

    }


    /**
     * 登录授权成功
     * @param data 模板信息
     * @param marquee  跑马灯模块信息
     */
    public void onLogin(TemplateInfo data ,Marquee marquee) {

    }

    /**
     * 登录授权发生异常
     *
     * @param exception 登录异常
     * @see DWLiveException
     */
    public abstract void onException(DWLiveException exception);

}

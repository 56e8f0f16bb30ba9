/*
 * Adds three fixed request parameters, service, client and version, to the caller's map,
 * overwriting any existing values and doing nothing for a null map.
 */
package com.bokecc.sdk.mobile.push.tools;

import java.util.Map;

/**
 * 公共的请求参数<br/>
 *
 */
public class CommonParams {

    /**
     * 添加service等3个公共参数<br/>
     * service=1<br/>
     * client=2<br/>
     * version=2.3.0<br/>
     *
     * @param paramsMap
     */
    public static void addCommonParams(Map<String, String> paramsMap) {
        if (paramsMap == null) {
            return;
        }
        paramsMap.put("service", "1");
        paramsMap.put("client", "2");
        paramsMap.put("version", "2.3.0");
    }
}

package com.bokecc.sdk.mobile.live.util;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class HttpUtilTest {

    @Test
    public void queryStringEncodesValuesAndKeepsOrder() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("roomid", "R1");
        params.put("viewername", "张三 & co");
        params.put("answers", "[{\"id\":\"a=1\"}]");
        params.put("userid", null);
        assertEquals("roomid=R1&viewername=%E5%BC%A0%E4%B8%89+%26+co&answers=%5B%7B%22id%22%3A%22a%3D1%22%7D%5D&userid=",
                HttpUtil.createQueryString(params));
    }

    @Test
    public void getUrlSetsTheScheme() {
        assertEquals("https://sdk-service.example/api/practice/ranking",
                HttpUtil.getUrl("http://sdk-service.example/api/practice/ranking", true));
        assertEquals("http://cdn.example/p/1.jpg", HttpUtil.getUrl("https://cdn.example/p/1.jpg", false));
        assertEquals("https://cdn.example/p/1.jpg", HttpUtil.getUrl("//cdn.example/p/1.jpg", true));
        assertEquals("/sdcard/replay/page1.jpg", HttpUtil.getUrl("/sdcard/replay/page1.jpg", false));
    }
}

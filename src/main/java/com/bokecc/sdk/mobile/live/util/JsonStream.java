package com.bokecc.sdk.mobile.live.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * 离线回放的 JSON 文件读取：为 JSONReader 提供按 UTF-8 流式读取文件的 Reader
 */
public class JsonStream {

    /**
     * 打开一个 JSON 文件，文件不存在时抛出 FileNotFoundException；读完由 JSONReader.close() 关闭
     *
     * @param path 文件路径
     */
    public static Reader getFileReader(String path) throws FileNotFoundException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(path), Charset.forName("UTF-8")));
    }
}

/*
 * Static helpers that each send one HTTP GET through HttpURLConnection and return the response
 * body as text, or null on failure. All three set the same timeouts and headers (user agent from
 * HttpUtil, any content type, gzip accepted), and two of them also send a caller-supplied Cookie
 * header. Each one accepts only status 200, unwraps a gzip body when the server labels it so, and
 * rebuilds the text line by line with CRLF separators. retrieveHeader also returns the server's
 * Date header in a Response. Every path ends in a finally block that disconnects and closes the
 * streams, and no state is shared between calls.
 */
package com.bokecc.sdk.mobile.live;

import android.util.Log;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/*
 * 【轻量级请求库】
 */
public final class DWHttpRequest {

    /**
     * ====================================GET请求====================================
     */

    /**
     * 【不带有cookie】◆【请求文本信息】
     */
    public static String retrieve(final String sUrl, final int timeoutMills)
    {
        // These are declared outside the try so the finally block can release whatever was opened
        // before a failure; null means that step never ran.
        InputStream in = null;
        BufferedReader buffer = null;
        HttpURLConnection connection = null;

        try
        {
            // The URL is logged only at the DETAIL level of HttpUtil.LOG_LEVEL.
            if(HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL)
                Log.i("CCLive", "Request Url = " + sUrl);

            // A malformed URL throws here and is caught below, so the method returns null.
            java.net.URL requestUrl = new URL(sUrl);

            connection = (HttpURLConnection) requestUrl.openConnection();

            // 设置连接模式和超时时间
            connection.setReadTimeout(timeoutMills);
            // The same timeout applies separately to the connect phase and to each read; zero
            // means HttpURLConnection waits indefinitely.
            connection.setConnectTimeout(timeoutMills);
            // 参数设置
            connection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            connection.setRequestProperty("accept", "*/*");
            // gzip is requested explicitly, so the Content-Encoding check below decides whether
            // the body needs decompressing.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestMethod("GET");
            connection.connect();

            // 获取状态码
            int resCode = connection.getResponseCode();

            // Any status other than 200 gives null, including other 2xx codes such as 204; the
            // finally block still disconnects.
            if (resCode != HttpURLConnection.HTTP_OK){
                Log.e("CCLive", "Request error，Response code: " + resCode);
                return null;
            }

            String encoding = connection.getContentEncoding();
            // contains() rather than equals() also matches encoding values that include gzip among
            // other tokens.
            if (encoding != null && encoding.contains("gzip")) {
                // 判断是否有压缩
                in = new GZIPInputStream(connection.getInputStream());
            } else {
                // 获取网络文本流
                in = connection.getInputStream();
            }

            if(in != null)
            {
                // 读取返回的数据内容
                String result = "";
                // No charset is passed, so the reader uses the platform default, which is UTF-8 on
                // Android.
                buffer = new BufferedReader(new InputStreamReader(in));
                String line;

                while ((line = buffer.readLine()) != null)
                {
                    // Every line is re-terminated with CRLF whatever terminator the server used.
                    result += (line + "\r\n");
                }
                // The check skips bodies with no lines, where lastIndexOf would be -1 and
                // substring would throw. For example, a body "a\nb\n" reads as lines "a" and "b",
                // builds "a\r\nb\r\n", and is trimmed to "a\r\nb".
                if(!result.equals(""))
                    result = result.substring(0, result.lastIndexOf("\r\n"));

                // Returning from inside the try still runs the finally block, so the connection is
                // closed after the result is built.
                return result;
            }
            else
                Log.e("CCLive", "Request " + sUrl + "Failed, NULL Entity Stream");

        } catch (Exception e)
        {
            // Any exception, including I/O errors from the status read or a bad gzip header, is
            // only logged and the method falls through to return null.
            ELog.e("CCLive", "Request " + sUrl + "Failed, Reason = " + e.getLocalizedMessage());
        }
        finally
        {
            // 断开连接
            if(connection != null)
                connection.disconnect();
            // Errors while closing are printed and do not change the value already chosen for
            // return.
            try
            {
                if(in != null)
                    in.close();
                if (buffer != null)
                    buffer.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached after a caught exception or when no input stream was obtained.
        return null;
    }

    /**
     * 服务器响应类
     */
    public static class Response
    {
        /**
         * Decoded body text, with lines joined by CRLF and no trailing separator.
         */
        public String result; // 服务器响应内容
        /**
         * Raw Date header string from the response, left unparsed; null when the server sent no
         * Date header.
         */
        public String date; // 服务器时间

        public Response(String result, String date)
        {
            this.result = result;
            this.date = date;
        }
    }

    /**
     * 【带有cookie】◆【请求文本信息及服务器时间】
     */
    public static Response retrieveHeader(final String sUrl, final int timeoutMills, String cookie)
    {
        // Same flow as the cookie-less retrieve, plus a Cookie header, response-code logging and
        // the Date header in the result.
        InputStream in = null;
        BufferedReader buffer = null;
        HttpURLConnection connection = null;

        try
        {
            if(HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL)
                Log.i("CCLive", "Request Url = " + sUrl);

            java.net.URL requestUrl = new URL(sUrl);

            connection = (HttpURLConnection) requestUrl.openConnection();

            // 设置连接模式和超时时间
            connection.setReadTimeout(timeoutMills);
            connection.setConnectTimeout(timeoutMills);
            // 参数设置
            connection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            connection.setRequestProperty("accept", "*/*");
            // The cookie string is sent unchanged as the whole Cookie header value.
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestMethod("GET");
            connection.connect();


            // 获取状态码
            int resCode = connection.getResponseCode();
            // The status code is logged at both GENERAL and DETAIL levels, before the non-200
            // check.
            if(HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL)
                Log.i("CCLive", "Response Code = " + resCode);
            if (resCode != HttpURLConnection.HTTP_OK){
                Log.e("CCLive", "Request error，Response code: " + resCode);
                return null;
            }

            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.contains("gzip")) {
                // 判断是否有压缩
                in = new GZIPInputStream(connection.getInputStream());
            } else {
                // 获取网络文本流
                in = connection.getInputStream();
            }

            if(in != null)
            {
                // 读取返回的数据内容
                String result = "";
                buffer = new BufferedReader(new InputStreamReader(in));
                String line;

                while ((line = buffer.readLine()) != null)
                {
                    result += (line + "\r\n");
                }
                if(!result.equals(""))
                    result = result.substring(0, result.lastIndexOf("\r\n"));

                // The Date header is read here, while the connection is still open and before
                // finally disconnects it.
                return new Response(result, connection.getHeaderField("Date"));
            }
            else
                Log.e("CCLive", "Request " + sUrl + "Failed, NULL Entity Stream");

        } catch (Exception e)
        {
            // Failures are reported as a null Response, not as an exception.
            Log.e("CCLive", "Request " + sUrl + "Failed, Reason = " + e.getLocalizedMessage());
        }
        finally
        {
            // 断开连接
            if(connection != null)
                connection.disconnect();
            try
            {
                if(in != null)
                    in.close();
                if (buffer != null)
                    buffer.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 【带有cookie】◆【请求文本信息】
     */
    public static String retrieve(final String sUrl, final int timeoutMills, String cookie)
    {
        InputStream in = null;
        BufferedReader buffer = null;
        HttpURLConnection connection = null;

        try
        {
            if(HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL)
                Log.i("CCLive", "Request Url = " + sUrl);

            URL requestUrl = new URL(sUrl);

            connection = (HttpURLConnection) requestUrl.openConnection();
            // 设置连接模式和超时时间
            connection.setReadTimeout(timeoutMills);
            connection.setConnectTimeout(timeoutMills);
            // 参数设置
            connection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
            connection.setRequestProperty("accept", "*/*");
            // The caller's cookie string goes into the Cookie header as-is.
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestMethod("GET");
            connection.connect();

            // 获取状态码
            int resCode = connection.getResponseCode();
            if(HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.GENERAL || HttpUtil.LOG_LEVEL == HttpUtil.HttpLogLevel.DETAIL)
                Log.i("CCLive", "Response Code = " + resCode);
            if (resCode != HttpURLConnection.HTTP_OK){
                Log.e("CCLive", "Request error，Response code: " + resCode);
                return null;
            }

            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.contains("gzip")) {
                // 判断是否有压缩
                in = new GZIPInputStream(connection.getInputStream());
            } else {
                // 获取网络文本流
                in = connection.getInputStream();
            }

            if(in != null)
            {
                // 读取返回的数据内容
                String result = "";
                buffer = new BufferedReader(new InputStreamReader(in));
                String line;

                while ((line = buffer.readLine()) != null)
                {
                    result += (line + "\r\n");
                }
                if(!result.equals(""))
                    result = result.substring(0, result.lastIndexOf("\r\n"));

                // Only the body is returned; use retrieveHeader when the server time is also
                // needed.
                return result;
            }
            else
                Log.e("CCLive", "Request " + sUrl + "Failed, NULL Entity Stream");

        } catch (Exception e)
        {
            Log.e("CCLive", "Request " + sUrl + "Failed, Reason = " + e.getLocalizedMessage());
        }
        finally
        {
            // 断开连接
            if(connection != null)
                connection.disconnect();
            try
            {
                if(in != null)
                    in.close();
                if (buffer != null)
                    buffer.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }
}

/*
 * Sends blocking HTTP GET requests with OkHttp and returns the response body as a string. The
 * token goes in the x-auth-token header, sent empty when the token is null or empty. The second
 * method also sends x-hid. Any exception while executing the call or reading the body returns an
 * empty string, so callers cannot tell a failure from an empty body.
 */
package io.gitee.whulyd.proxy.util;

import cn.hutool.core.util.ObjectUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientUtil {
  public static String getRequestAsString(String queryUrl,String token) {
    if (ObjectUtil.isEmpty(token)){
      token = "";
    }
    // A new client is built on every call, with a 5-second connect timeout and 10-second read and
    // write timeouts.
    OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build();
    Request request = new Request.Builder()
        .url(queryUrl)
        .addHeader("x-auth-token", token)
        .method("GET",null)
        .build();
    // Try-with-resources closes the response once the body has been read.
    try (Response response = okHttpClient.newCall(request).execute();){
      return response.body().string();
    }catch (Exception e){
      return "";
    }
  }


  public static String getHidRequestAsString(String queryUrl,String token,String hid) {
    if (ObjectUtil.isEmpty(token)){
      token = "";
    }
    OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build();
    // Unlike token, hid is not defaulted. The request is built before the try, so any error raised
    // while building it reaches the caller instead of becoming an empty string.
    Request request = new Request.Builder()
        .url(queryUrl)
        .addHeader("x-auth-token", token)
        .addHeader("x-hid", hid)
        .method("GET",null)
        .build();
    try (Response response = okHttpClient.newCall(request).execute();){
      return response.body().string();
    }catch (Exception e){
      return "";
    }
  }

}

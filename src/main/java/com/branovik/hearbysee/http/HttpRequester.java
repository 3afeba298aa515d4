/*
 * Static helpers that create one ApiRequest per call, marked "GET" or "POST", and call its
 * getClient. The GET overloads chain into one another and supply null for the headers and
 * parameters the caller left out.
 */
package com.branovik.hearbysee.http;

import android.content.Context;

import java.util.Map;

public class HttpRequester {

    public static void get(byte cmd,final Context context, String url, ResponseCallback.BitmapCallback callback) {
        getWithHeaders(cmd,context,url,null,callback);
    }

    public static void getWithHeaders(byte cmd,final Context context, String url, Map<String, String> headers, ResponseCallback.BitmapCallback callback) {
        getWithHeadersAndParams(cmd,context,url,headers, null,callback);
    }

    public static void getWithHeadersAndParams(byte cmd, final Context context, String url, Map<String, String> headers, Map<String, String> params,ResponseCallback callback) {
        new ApiRequest(cmd, context, "GET",url,headers,params,callback).getClient();
    }

    public static void post(byte cmd,String params, final Context context, String url, String sessionid, Map<String, String> headers, ResponseCallback callback) {
        new ApiRequest(cmd,params,context,"POST",url,sessionid,headers,callback).getClient();
    }
}

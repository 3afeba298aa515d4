/*
 * getClient sends the call. Query parameters are added to the url, each header replaces any header
 * of the same name, and a POST carries the body as JSON, or an empty string when body is null. Any
 * other method stays a GET with no body. The call runs on a per-call copy of the shared OkHttp
 * client that adds a RequestInterceptor bound to this request, and it is queued asynchronously.
 */
package com.branovik.hearbysee.http;

import android.content.Context;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One HTTP call: builds the OkHttp request from its method, url, headers and body or query
 * parameters, and hands the answer to its ResponseCallback through CallbackForwarder.
 */
class ApiRequest {
    final byte mode;
    /** the per-request AES key (sessionid) the answer's data is decrypted with */
    final String tag;
    final ResponseCallback listener;
    final String method;
    final String url;
    final String body;
    final Map<String, String> headers;
    final Map<String, String> params;

    /**
     * Query form: no body and no session key. The context argument is not kept.
     */
    ApiRequest(byte cmd, Context context, String method, String url, Map<String, String> headers,
               Map<String, String> params, ResponseCallback callback) {
        this(cmd, null, method, url, null, headers, params, callback);
    }

    /**
     * Body form: sessionid becomes the tag, and there are no query parameters.
     */
    ApiRequest(byte cmd, String body, Context context, String method, String url, String sessionid,
               Map<String, String> headers, ResponseCallback callback) {
        this(cmd, body, method, url, sessionid, headers, null, callback);
    }

    private ApiRequest(byte cmd, String body, String method, String url, String sessionid,
                       Map<String, String> headers, Map<String, String> params, ResponseCallback callback) {
        this.mode = cmd;
        this.body = body;
        this.method = method;
        this.url = url;
        this.tag = sessionid;
        this.headers = headers;
        this.params = params;
        this.listener = callback;
    }

    void getClient() {
        // HttpUrl.get throws IllegalArgumentException for a malformed url before anything is sent.
        HttpUrl.Builder target = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                target.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(target.build()).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if ("POST".equals(method)) {
            builder.post(RequestBody.create(OkHttpClientHolder.JSON_MEDIA_TYPE, body == null ? "" : body));
        }
        // newBuilder shares the holder client's connection pool and dispatcher while adding this
        // request's interceptor.
        OkHttpClientHolder.getClient().newBuilder().addInterceptor(new RequestInterceptor(this)).build()
                .newCall(builder.build()).enqueue(new CallbackForwarder(this));
    }
}

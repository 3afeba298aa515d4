/*
 * Builds one default OkHttpClient lazily on the first getClient call and returns the same instance
 * afterwards; JSON_MEDIA_TYPE is the UTF-8 JSON media type.
 */
package com.branovik.hearbysee.http;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

/**
 * OkHttpClient单例保持者
 */
public class OkHttpClientHolder {
    private static OkHttpClient client;

    protected final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static OkHttpClient getClient() {
        if (client == null) {
            //获取OkHttpClient.Builder
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            client = builder.build();
        }
        return client;
    }
}

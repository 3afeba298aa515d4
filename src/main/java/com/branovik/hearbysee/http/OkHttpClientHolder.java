package com.branovik.hearbysee.http;

import e.A;
import e.C;

/**
 * OkHttpClient单例保持者
 */
public class OkHttpClientHolder {
    private static C client;

    protected final static A JSON_MEDIA_TYPE = A.a("application/json; charset=utf-8");

    public static C getClient() {
        if (client == null) {
            //获取OkHttpClient.Builder
            final C.a_2 builder = new C.a_2();
            client = builder.a();
        }
        return client;
    }
}

package com.branovik.hearbysee.http;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

class RequestInterceptor implements Interceptor {
    final ApiRequest task;

    RequestInterceptor(ApiRequest task) {
        this.task = task;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // rebuilds the request from its builder and passes it on
        return chain.proceed(chain.request().newBuilder().build());
    }
}

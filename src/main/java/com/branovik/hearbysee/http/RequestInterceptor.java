package com.branovik.hearbysee.http;

import e.J;
import e.z;

class RequestInterceptor implements z {
    final ApiRequest task;

    RequestInterceptor(ApiRequest task) {
        this.task = task;
    }

    @Override
    public J a(z.a_2 chain) {
        // rebuilds the request from its builder and passes it on
        return chain.a(chain.i().g().a());
    }
}

package com.branovik.hearbysee.http;

import e.J;
import e.f_2;
import e.g_2;

import java.io.IOException;

class CallbackForwarder implements g_2 {

    final ApiRequest task;

    CallbackForwarder(ApiRequest task) {
        this.task = task;
    }

    @Override
    public void a(f_2 call, J response) {
        if (task.listener != null) {
            task.listener.postSuccess(task.mode, task.tag, call, response);
        }
    }

    @Override
    public void a(f_2 call, IOException e) {
        if (task.listener != null) {
            task.listener.postFailure(task.mode, call, e);
        }

    }
}

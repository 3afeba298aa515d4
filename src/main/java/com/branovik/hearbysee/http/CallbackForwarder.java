/*
 * Adapts OkHttp's Callback to the request task's listener, passing on the response or the
 * IOException together with the task's mode and, on success, its tag. When the task has no
 * listener, both outcomes are dropped.
 */
package com.branovik.hearbysee.http;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class CallbackForwarder implements Callback {

    final ApiRequest task;

    CallbackForwarder(ApiRequest task) {
        this.task = task;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (task.listener != null) {
            task.listener.postSuccess(task.mode, task.tag, call, response);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (task.listener != null) {
            task.listener.postFailure(task.mode, call, e);
        }

    }
}

package com.branovik.hearbysee.http;

import android.graphics.Bitmap;
import android.util.Log;

import okhttp3.Call;

final class BitmapResponseCallback extends ResponseCallback.BitmapCallback {
    public void onSuccess(byte cmd, String SESSIONID, Bitmap response)
    {
        ThemeDataType.ErrorMsg msg = new ThemeDataType.ErrorMsg();
        msg.code = "1";
        msg.msg = "success";
        HttpManager.getInstance().resultListener.onResult(cmd, msg, null, response);
    }

    @Override
    public void onFailure(byte cmd, Call call, Exception e) {
        Log.i("HttpProcess","onFailure");
    }
}

/*
 * Turns image download results into ResultListener calls on the HttpManager singleton. A decoded
 * bitmap becomes a success message with code "1", and a failure becomes code "100" with the
 * request-failed text from resources.
 */
package com.branovik.hearbysee.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.branovik.hearbysee.R;

import okhttp3.Call;

final class BitmapResponseCallback extends ResponseCallback.BitmapCallback {

    final Context context;

    BitmapResponseCallback(Context ctx) {
        this.context = ctx;
    }

    /**
     * The tag parameter is ignored; the bitmap goes in the last argument and the string slot stays
     * null.
     */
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
        // The listener is told, as for any other failed request.
        ThemeDataType.ErrorMsg msg = new ThemeDataType.ErrorMsg();
        msg.code = "100";
        msg.msg = context.getResources().getString(R.string.hint_request_fail);
        HttpManager.getInstance().resultListener.onResult(cmd, msg, null, null);
    }
}

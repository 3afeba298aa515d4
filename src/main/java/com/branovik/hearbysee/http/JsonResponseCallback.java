/*
 * Interprets JSON replies to HttpManager's command requests and ends each reply with a
 * ResultListener call. The reply's "message" object becomes the status. For commands 2, 6 and 7
 * with code "1", the "data" string is AES-decrypted using the session value received as the tag.
 * Unreadable replies become code "200" and transport failures code "100", each with a text from
 * resources.
 */
package com.branovik.hearbysee.http;

import android.content.Context;
import android.util.Log;

import com.branovik.hearbysee.R;

import okhttp3.Call;

import org.json.JSONObject;

final class JsonResponseCallback extends ResponseCallback.StringCallback {

    final Context context;

    JsonResponseCallback(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onSuccess(byte cmd, String SESSIONID, String response) {
        Log.i("HttpProcess","onResponse");
        ThemeDataType.ErrorMsg msg = null;
        String strImage = null;
        try
        {
            // org.json throws when "message" is missing, which lands in the catch and yields code
            // "200"; fastjson then parses the extracted object text into ErrorMsg.
            msg = HttpManager.JsonParser.fromJson(new JSONObject(response).getString("message"), ThemeDataType.ErrorMsg.class);

            if(msg != null)
            {
                // only these commands return an encrypted data payload
                if("1".equals(msg.code) && (cmd == 2 || cmd == 6 || cmd == 7))
                {
                    strImage = new JSONObject(response).getString("data");
                    if(strImage != null)
                    {
                        // decryptAes returns null on any failure, so strImage can still be null
                        // alongside code "1".
                        strImage = AESUtil.decryptAes(strImage, SESSIONID);
                    }
                }
            }
            else
            {
                msg = new ThemeDataType.ErrorMsg();
                msg.code = "200";
                msg.msg = context.getResources().getString(R.string.hint_server_error);
            }
        }catch (Exception e){
            e.printStackTrace();
            msg = new ThemeDataType.ErrorMsg();
            msg.code = "200";
            msg.msg = context.getResources().getString(R.string.hint_server_error);
        }
        HttpManager.getInstance().resultListener.onResult(cmd, msg, strImage, null);
    }

    @Override
    public void onFailure(byte cmd, Call call, Exception e) {
        Log.i("HttpProcess","onFailure:e = " + e);
        //必要的失败处理
        ThemeDataType.ErrorMsg msg = new ThemeDataType.ErrorMsg();
        msg.code = "100";
        msg.msg = context.getResources().getString(R.string.hint_request_fail);
        HttpManager.getInstance().resultListener.onResult(cmd, msg, null, null);
    }
}

/*
 * The remaining time comes back through onSuccess, which decrypts the answer's data with the key
 * it is handed. The listener gets error 0, ok and the remaining time on success. Otherwise it gets
 * ok false with time 0 and an error code: the server's code on a refusal, 200 for an unreadable
 * answer, 100 for a failed call.
 */
package com.branovik.hearbysee.http;

import android.util.Log;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Reports the used speech time to the backend (command 7, /syncEngineInfo) and hands back the
 * remaining time from the answer's data, which is encrypted with the request's AES key.
 */
public class SyncEngineInfoClient extends ResponseCallback.StringCallback {
    public interface SyncEngineListener {
        void onResult(int error, boolean ok, long remainTime);
    }

    private static final byte COMMAND = 7;
    private final SyncEngineListener listener;

    public SyncEngineInfoClient(SyncEngineListener listener) {
        this.listener = listener;
    }

    public void sendSyncEngineInfo(String body, String aesKey) {
        HttpManager http = HttpManager.getInstance();
        http.sendRequest(COMMAND, http.urlOf("syncEngineInfo"), aesKey, body, this);
    }

    @Override
    public void onSuccess(byte cmd, String aesKey, String response) {
        try {
            ThemeDataType.ErrorMsg msg = HttpManager.JsonParser.fromJson(
                    new JSONObject(response).getString("message"), ThemeDataType.ErrorMsg.class);
            // Only code "1" counts as success. For example, code "1" with decrypted data
            // {"remainTime":3600} gives onResult(0, true, 3600).
            if (msg != null && "1".equals(msg.code)) {
                String data = AESUtil.decryptAes(new JSONObject(response).getString("data"), aesKey);
                listener.onResult(0, true, new JSONObject(data).getLong("remainTime"));
            } else {
                // A code that is not a number throws NumberFormatException, which the catch turns
                // into 200.
                listener.onResult(msg == null ? 200 : Integer.parseInt(msg.code), false, 0);
            }
        } catch (Exception e) {
            Log.w("HttpProcess", "syncEngineInfo: bad answer", e);
            listener.onResult(200, false, 0);
        }
    }

    @Override
    public void onFailure(byte cmd, Call call, Exception e) {
        Log.i("HttpProcess", "syncEngineInfo failed: " + e);
        // 100 marks a transport failure, kept apart from the 200 used for answer errors.
        listener.onResult(100, false, 0);
    }
}

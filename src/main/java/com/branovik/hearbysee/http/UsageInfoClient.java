/*
 * submitRecords puts androidId and the records into one JSON body and sends it as command 5 with
 * no key. The answer comes back to onSuccess or onFailure. The listener gets error 0 when the
 * message code is "1", 200 for any other code or an unreadable answer, and 100 when the call
 * fails. deleteNeeded can be true only together with error 0.
 */
package com.branovik.hearbysee.http;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Uploads usage records with the device id to the backend (/uploadUsageInfo). The answer says
 * whether the records were taken, so that their file can be deleted.
 */
public class UsageInfoClient extends ResponseCallback.StringCallback {
    public interface UsageInfoListener {
        void onResult(int error, boolean deleteNeeded);
    }

    private static final byte COMMAND = 5;
    private final String androidId;
    private final UsageInfoListener listener;

    public UsageInfoClient(String androidId, UsageInfoListener listener) {
        this.androidId = androidId;
        this.listener = listener;
    }

    /** One record: its type, engine, time and encrypted payload as the log file holds them. */
    public JsonObject createRecord(int type, int engine, long timestamp, String payload) {
        // Property order follows the add calls, and the values are stored as given without being
        // checked.
        JsonObject record = new JsonObject();
        record.addProperty("type", type);
        record.addProperty("engine", engine);
        record.addProperty("timestamp", timestamp);
        record.addProperty("payload", payload);
        return record;
    }

    public void submitRecords(JsonArray records) {
        JsonObject body = new JsonObject();
        body.addProperty("androidId", androidId);
        body.add("records", records);
        HttpManager http = HttpManager.getInstance();
        // A null key leaves nothing to decrypt, so the answer is read as plain JSON.
        http.sendRequest(COMMAND, http.urlOf("uploadUsageInfo"), null, body.toString(), this);
    }

    @Override
    public void onSuccess(byte cmd, String tag, String response) {
        try {
            JSONObject answer = new JSONObject(response);
            ThemeDataType.ErrorMsg msg = HttpManager.JsonParser.fromJson(answer.getString("message"), ThemeDataType.ErrorMsg.class);
            boolean ok = msg != null && "1".equals(msg.code);
            // optBoolean returns false when "deleteNeeded" is missing or is not a boolean. For
            // example, code "1" with "deleteNeeded":true gives onResult(0, true), while code "0"
            // gives onResult(200, false).
            listener.onResult(ok ? 0 : 200, ok && answer.optBoolean("deleteNeeded"));
        } catch (Exception e) {
            Log.w("HttpProcess", "uploadUsageInfo: bad answer", e);
            // Also reached when "message" is missing or is not valid JSON.
            listener.onResult(200, false);
        }
    }

    @Override
    public void onFailure(byte cmd, Call call, Exception e) {
        Log.i("HttpProcess", "uploadUsageInfo failed: " + e);
        listener.onResult(100, false);
    }
}

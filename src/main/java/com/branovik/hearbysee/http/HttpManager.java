/*
 * Process-wide entry point for the app's HTTP calls. init creates the singleton once with the
 * application context and attaches the JSON and bitmap callbacks. requestByCommand maps a command
 * byte to an endpoint under the server URL from AppPreferences and posts JSON through
 * HttpRequester; loadBitmap issues a GET instead. Both callbacks report back through
 * resultListener, so setResultListener has to be called before any response arrives.
 */
package com.branovik.hearbysee.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.branovik.hearbysee.AppPreferences;

import java.util.HashMap;
import java.util.Map;

public class HttpManager
{
    public interface ResultListener
    {
        void onResult(byte cmd, ThemeDataType.ErrorMsg msg, String strImage, Bitmap bitmap);
    }
    /**
     * Stays null until init runs, so getInstance returns null before then.
     */
    private static HttpManager instance = null;
    private ResponseCallback.StringCallback           stringCallback;
    private ResponseCallback.BitmapCallback           bitmapCallback;
    /**
     * Package-visible because both callbacks read it directly when they handle a response or
     * failure.
     */
    ResultListener resultListener = null;
    private Context     appContext;


    public HttpManager(Context context) {
        appContext = context;
    }

    public static HttpManager getInstance()
    {
        return instance;
    }

    void sendRequest(byte cmd, String url, String sessionid, String params, ResponseCallback callback) {
        Log.i("HttpProcess", "cmd = " + cmd);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json; charset=UTF-8");
        HttpRequester.post(cmd, params, appContext, url, sessionid, headers, callback);
    }
    public static class JsonParser {
        public static <T> T fromJson(String str, Class<T> cl) {
            return com.alibaba.fastjson.JSON.parseObject(str, cl);
        }
    }

    public static void init(Context context)
    {
        // Later calls are ignored, so the callbacks keep the context passed on the first call.
        if(instance == null)
        {
            instance = new HttpManager(context.getApplicationContext());
            instance.setStringCallback(new JsonResponseCallback(context));
            instance.setBitmapCallback(new BitmapResponseCallback(context));
        }
    }

    public void loadBitmap(byte cmd, String url)
    {
        HttpRequester.get(cmd, appContext, url, bitmapCallback);
    }

    /**
     * Commands 1 to 4, 6 and 7 have endpoints; any other value, such as 5, leaves url null, so
     * nothing is sent and the listener hears nothing.
     */
    public void requestByCommand(byte cmd, String params, String sessionid)
    {
        String url = null;
        switch(cmd)
        {
            case 1:
                url = urlOf("login");
                break;
            case 2:
                url = urlOf("getUserInfo");
                break;
            case 3:
                url = urlOf("updateUserInfo");
                break;
            case 4:
                url = urlOf("updateImage");
                break;
            case 6:
                url = urlOf("getEngineInfo");
                break;
            case 7:
                url = urlOf("syncEngineInfo");
                break;
            default:
                break;
        }
        if(url != null)
        {
            sendRequest(cmd, url, sessionid, params, stringCallback);
        }
    }

    /**
     * Plain concatenation with no separator added: a base ending in "/api/" plus "login" ends in
     * "/api/login".
     */
    String urlOf(String path)
    {
        return AppPreferences.getServerUrl(appContext) + path;
    }

    public void setBitmapCallback(ResponseCallback.BitmapCallback callback)
    {
        this.bitmapCallback = callback;
    }

    public void setStringCallback(ResponseCallback.StringCallback callback)
    {
        this.stringCallback = callback;
    }

    public void setResultListener(ResultListener listener)
    {
        this.resultListener = listener;
    }
}

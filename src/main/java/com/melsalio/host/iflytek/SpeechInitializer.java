/*
 * Creates the iFlytek SpeechUtility for the context, passing the app id in its parameter string.
 */
package com.melsalio.host.iflytek;

import android.content.Context;

import com.iflytek.cloud.SpeechUtility;

public class SpeechInitializer
{
    public static final void init(Context context)
    {
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
    }
}

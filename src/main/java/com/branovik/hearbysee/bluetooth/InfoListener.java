/*
 * Callback that receives info messages as a single string.
 */
package com.branovik.hearbysee.bluetooth;

import android.support.annotation.Keep;

/**
 * 信息接口监听
 *
 */
@Keep
public interface InfoListener {
    void onInfo(String command);
}

/*
 * Callback for commands, each one identified by a type string.
 */
package com.branovik.hearbysee.bluetooth;

import android.support.annotation.Keep;

/**
 * 命令接口的监听
 *
 */
@Keep
public interface CommandListener {
    void onCommand(String type);
}

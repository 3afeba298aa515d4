/*
 * Receives connection state codes and device name updates, which BluetoothSppClient delivers on
 * the main thread.
 */
package com.branovik.hearbysee.bluetooth;

import android.support.annotation.Keep;

/**
 * 蓝牙链接状态变化监听
 *
 */
@Keep
public interface SppConnectStateChangeListener {

    int STATE_NONE = 0;
    int STATE_LISTEN = 1;
    int STATE_CONNECTING = 2;
    int STATE_CONNECTED = 3;
    int STATE_DISCONNECTING = 4;

    void onSppConnectStateChange(int state);

    void onUpdateDeviceName(String name);
}

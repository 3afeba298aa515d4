/*
 * Callback that takes a block of driver data as a byte array.
 */
package com.selritec.saipreprocess.client.listener.data;

public interface DriverDataListener {
    void onDriverData(byte[] data);
}

/*
 * Receives ASR audio buffers, passed on by SaiClient without copying.
 */
package com.selritec.saipreprocess.client.listener.data;

public interface AsrDataListener {
    void onAsrData(byte[] data);
}

/*
 * Receives VOIP audio buffers, passed on by SaiClient without copying.
 */
package com.selritec.saipreprocess.client.listener.data;

public interface VoipDataListener {
    void onVoipData(byte[] data);
}

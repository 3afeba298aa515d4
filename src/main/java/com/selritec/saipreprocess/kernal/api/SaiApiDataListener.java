/*
 * Callbacks that receive raw byte buffers for three separate audio streams.
 */
package com.selritec.saipreprocess.kernal.api;

/**
 * 数据监听
 */
public interface SaiApiDataListener {
    void onGetAsrData(byte[] data);

    void onGetIvwData(byte[] data);

    void onGetVoipData(byte[] data);
}

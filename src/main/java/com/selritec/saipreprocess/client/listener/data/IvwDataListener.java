/*
 * Receives IVW audio buffers, passed on by SaiClient without copying.
 */
package com.selritec.saipreprocess.client.listener.data;

public interface IvwDataListener {
    void onIvwData(byte[] data);
}

/*
 * Passes each received chunk whole to the owner's data thread as PCM, dropping it when no thread
 * exists yet.
 */
package com.branovik.hearbysee.bluetooth;

class SppDataForwarder implements ConnectionManager.DataReceiver {
    final Smt32SppClient owner;
    SppDataForwarder(Smt32SppClient owner) {
        this.owner = owner;
    }
    @Override
    public void onData(byte[] buf) {
        if(this.owner.recorder != null) {
            this.owner.recorder.writePcm(buf, 0, buf.length);
        }
    }
}

/*
 * Passes each chunk from the data channel to the owner's AudioDataThread as audio, and drops it
 * while no transport exists.
 */
package com.branovik.hearbysee.bluetooth;

class DataStateForwarder implements ConnectionManager.DataReceiver {

    private final SppClientImpl owner;

    DataStateForwarder(SppClientImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onData(byte[] data) {
        if (owner.transport != null) {
            owner.transport.pushAudio(data, 0, data.length);
        }
    }
}

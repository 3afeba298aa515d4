/*
 * Passes each data block from the connection manager on to the client's reader, and drops it when
 * no reader is attached.
 */
package com.branovik.hearbysee.bluetooth;

class ForwardingCallback implements ConnectionManager.DataReceiver {
    final SppClientImpl receiver;
     ForwardingCallback(final SppClientImpl client) {
        this.receiver = client;
    }
    @Override
    public void onData(final byte[] data) {
        if (this.receiver.reader != null) { //audio receiver
            this.receiver.reader.feed(data, 0, data.length);
        }
    }
}

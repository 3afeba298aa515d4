package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothSocket;

import app.subscriber.a_2;

import java.io.OutputStream;

/**
 * Writes each chunk to the socket and flushes it. Write failures are only logged and never end the
 * connection; only the read side does that. Data is dropped while the socket is not connected.
 */
class ConnectedWriteSubscriber extends a_2<byte[]> {

    final ConnectionManager owner;
    final BluetoothSocket socket;

    ConnectedWriteSubscriber(ConnectionManager owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public void a(byte[] data) {
        try {
            if (data != null && socket.isConnected()) {
                OutputStream os = socket.getOutputStream();
                if (os != null) {
                    os.write(data);
                    os.flush();
                }
            }
        } catch (Exception error) {
            owner.logError(error);
        }
    }

    @Override
    public void onError(Throwable e) {
        owner.logInfo(" --> Connected State W onError: " + e.getMessage());
    }

    @Override
    public void a() {
        owner.logInfo(" --> Connected State W onComplete");
    }
}

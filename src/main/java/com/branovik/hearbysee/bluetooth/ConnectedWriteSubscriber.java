/*
 * Writes each byte array it receives to one socket's output stream and flushes after every write.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothSocket;

import io.reactivex.subscribers.DefaultSubscriber;

import java.io.OutputStream;

class ConnectedWriteSubscriber extends DefaultSubscriber<byte[]> {

    final ConnectionManager owner;
    final BluetoothSocket socket;

    ConnectedWriteSubscriber(ConnectionManager owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public void onNext(byte[] data) {
        // A null chunk or a socket no longer connected is skipped. Write failures are only logged
        // and neither end of this stream changes the owner's state, since ConnectedReadSubscriber
        // moves it to disconnecting.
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
    public void onComplete() {
        owner.logInfo(" --> Connected State W onComplete");
    }
}

package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothSocket;

import app.subscriber.a_2;

/**
 * Forwards each read chunk to the owner's data listener. Both error and completion end the
 * connection through enterDisconnecting with this socket.
 */
class ConnectedReadSubscriber extends a_2<byte[]> {

    final ConnectionManager owner;
    final BluetoothSocket socket;

    ConnectedReadSubscriber(ConnectionManager owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public void a(byte[] data) {
        if (owner.dataListener != null) {
            owner.dataListener.onData(data);
        }
    }

    @Override
    public void onError(Throwable e) {
        owner.logInfo(" --> Connected State R onError: " + e.getMessage());
        owner.enterDisconnecting(socket);
    }

    @Override
    public void a() {
        owner.logInfo(" --> Connected State R onComplete");
        owner.enterDisconnecting(socket);
    }
}

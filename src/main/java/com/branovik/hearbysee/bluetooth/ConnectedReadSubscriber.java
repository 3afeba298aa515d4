/*
 * Relays each chunk read from one connected socket to the ConnectionManager's dataListener. When
 * the read stream fails or ends, it asks the owner to move that same socket into disconnecting.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothSocket;

import io.reactivex.subscribers.DefaultSubscriber;

class ConnectedReadSubscriber extends DefaultSubscriber<byte[]> {

    final ConnectionManager owner;
    final BluetoothSocket socket;

    ConnectedReadSubscriber(ConnectionManager owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public void onNext(byte[] data) {
        // Chunks are dropped while no dataListener is set.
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
    public void onComplete() {
        owner.logInfo(" --> Connected State R onComplete");
        owner.enterDisconnecting(socket);
    }
}

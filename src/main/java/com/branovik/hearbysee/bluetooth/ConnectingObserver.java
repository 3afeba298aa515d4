/*
 * Handles the result of a socket connection attempt for a ConnectionManager. Success hands the
 * socket to enterConnected; failure clears the pending task and either retries or goes idle,
 * depending on owner.started.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothSocket;

class ConnectingObserver implements io.reactivex.SingleObserver<BluetoothSocket> {

    final ConnectionManager owner;

    ConnectingObserver(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(BluetoothSocket t) {
        owner.logInfo(" --> Connecting State onSuccess");
        owner.enterConnected(t);
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable subscription) {
        owner.logInfo(" --> Connecting State onSubscribe");
        // The attempt's Disposable is stored on the owner while connecting.
        owner.connectingTask = subscription;
    }

    @Override
    public void onError(Throwable e) {
        owner.logInfo(" --> Connecting State onError: " + e.getMessage());
        owner.connectingTask = null;
        if (owner.started) {
            owner.enterConnecting(true);
        } else {
            owner.enterIdle();
        }
    }
}

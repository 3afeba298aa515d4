/*
 * Closes a socket inside a Completable, logging close errors instead of failing, then waits one
 * second before completing.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

class SocketCloser implements io.reactivex.CompletableOnSubscribe {

    final ConnectionManager owner;
    final BluetoothSocket socket;

    SocketCloser(ConnectionManager owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;
    }

    @Override
    public void subscribe(io.reactivex.CompletableEmitter s) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                owner.logWarn("Close socket error", e);
            }
        }
        // The pause holds back onComplete, so whatever observes this Completable acts one second
        // after the close; an interrupt only cuts the wait short.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //Do nothing
        }
        if (!s.isDisposed()) {
            s.onComplete();
        }
    }
}

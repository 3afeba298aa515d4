/*
 * Opens an RFCOMM socket to owner.device on owner.uuid inside a Single: it creates the socket,
 * connects it on the subscribing thread, and emits the connected socket. On failure it emits an
 * error whose message names the failed step ("Create", "Connect" or "Unknown error"). Each outcome
 * checks isDisposed first, so a cancelled attempt emits nothing.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

class SocketConnector implements io.reactivex.SingleOnSubscribe<BluetoothSocket> {

    final ConnectionManager owner;
    final boolean secure;

    SocketConnector(ConnectionManager owner, boolean secure) {
        this.owner = owner;
        this.secure = secure;
    }

    @Override
    public void subscribe(io.reactivex.SingleEmitter<BluetoothSocket> emitter) {
        owner.logInfo("Start connect");
        // This field only adds a two-second wait before the attempt; the socket type below follows
        // owner.secure.
        if (secure) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                //Do nothing
            }
        }
        BluetoothSocket tmp;
        try {
            // owner.secure chooses Android's authenticated, encrypted RFCOMM socket over the
            // insecure variant.
            if (owner.secure) {
                tmp = owner.device.createRfcommSocketToServiceRecord(owner.uuid);
            } else {
                tmp = owner.device.createInsecureRfcommSocketToServiceRecord(owner.uuid);
            }
        } catch (IOException e) {
            owner.logWarn("Create RF Com failed", e);
            // The error is reported only while isDisposed() is false.
            if (!emitter.isDisposed()) {
                emitter.onError(new Throwable("Create"));
            }
            return;
        }

        if (tmp != null) {
            owner.logInfo("Create RF Com ok");
            try {
                // connect blocks this thread until the link is up or fails.
                tmp.connect();
            } catch (IOException e) {
                owner.logInfo("Connect server failed");
                // The socket that failed to connect is closed, so each retry makes a new one.
                try {
                    tmp.close();
                } catch (IOException closeError) {
                    owner.logError(closeError);
                }
                if (!emitter.isDisposed()) {
                    emitter.onError(new Throwable("Connect"));
                }
                return;
            }
            // If isDisposed() is true, the connected socket is closed rather than handed on, so it
            // isn't left open.
            if (!emitter.isDisposed()) {
                emitter.onSuccess(tmp);
            } else {
                try {
                    tmp.close();
                } catch (IOException e) {
                    owner.logError(e);
                }
            }
        } else {
            // A null socket from the create call is reported as an unknown error.
            owner.logInfo("Connect server error");
            if (!emitter.isDisposed()) {
                emitter.onError(new Throwable("Unknown error"));
            }
        }
    }
}

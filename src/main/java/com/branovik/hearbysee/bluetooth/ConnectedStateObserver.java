/*
 * Decides what a ConnectionManager does once a Completable ends: on error and on completion alike
 * it reconnects while the owner is started, and otherwise returns to idle.
 */
package com.branovik.hearbysee.bluetooth;

class ConnectedStateObserver implements io.reactivex.CompletableObserver {

    final ConnectionManager owner;

    ConnectedStateObserver(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(io.reactivex.disposables.Disposable subscription) {
        //Ignore
    }

    @Override
    public void onError(Throwable e) {
        if (owner.started) {
            owner.enterConnecting(true);
        } else {
            owner.enterIdle();
        }
    }

    @Override
    public void onComplete() {
        if (owner.started) {
            owner.enterConnecting(true);
        } else {
            owner.enterIdle();
        }
    }
}

package com.branovik.hearbysee.bluetooth;

/**
 * After disconnecting finishes, either way, the owner reconnects if it is still started and
 * otherwise goes idle.
 */
class ConnectedStateObserver implements c.a.d_2 {

    final ConnectionManager owner;

    ConnectedStateObserver(ConnectionManager owner) {
        this.owner = owner;
    }

    @Override
    public void a(c.a.a.c_2 subscription) {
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
    public void a() {
        if (owner.started) {
            owner.enterConnecting(true);
        } else {
            owner.enterIdle();
        }
    }
}

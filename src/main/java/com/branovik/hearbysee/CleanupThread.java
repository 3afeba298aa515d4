/*
 * Sleeps one second, then kills the app's own process; an interrupt only shortens the wait and
 * never cancels the kill.
 */
package com.branovik.hearbysee;

class CleanupThread extends Thread {
    final UpdateCheckListener owner;

    CleanupThread(UpdateCheckListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            sleep(1000);
        } catch (InterruptedException ignored) {
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

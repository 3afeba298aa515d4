/*
 * Hands each chunk of received bytes to the client's playback thread, or drops it when there is no
 * thread. It also logs any feed call that takes more than 20 ms, so slow processing shows up in
 * the log.
 */
package com.branovik.hearbysee.bluetooth;

class DataForwarder implements ConnectionManager.DataReceiver {
    final BluetoothSppClient client;

    DataForwarder(BluetoothSppClient client) {
        this.client = client;
    }

    @Override
    public void onData(byte[] data) {
        if (client.playbackThread != null) {
            final long start = System.currentTimeMillis();
            client.playbackThread.feedAudio(data, 0, data.length);
            final long duration = System.currentTimeMillis() - start;
            if (duration > 20) {
                BluetoothSppClient.logDebug("Process Data Duration: " + duration);
            }
        }
    }
}

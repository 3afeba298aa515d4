/*
 * Acts as an SppClient that always reports connected and takes its audio from the shared
 * BuiltinAudioRecorder. start registers one RingBufferInputStream with the recorder, stop
 * unregisters it, and createAudioInputStream hands out that same stream. Text and notification
 * calls are accepted and do nothing, and the device passed to start is never contacted.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.branovik.hearbysee.audio.BuiltinAudioRecorder;
import com.branovik.hearbysee.audio.RingBufferInputStream;
import com.branovik.hearbysee.audio.WritableInputStream;

import java.io.InputStream;

public class FakeSppClient extends SppClient {

    private WritableInputStream fakeAudioInput;

    public FakeSppClient() {
        log("Create");
        this.fakeAudioInput = new RingBufferInputStream(16000, 1);
    }

    private static void log(String text) {
        Log.i("DBug", "[Fake SPP Client] " + text);
    }

    @Override
    public InputStream createAudioInputStream(int sampleRate, int channels) {
        // sampleRate and channels are ignored. After release this returns null, because release
        // clears the field.
        return fakeAudioInput;
    }

    @Override
    public synchronized boolean isConnected() {
        return true;
    }

    @Override
    public void onNotification(String packageName, String appName, String title, String content) {

    }

    @Override
    public void onOutgoingText(String trans) {

    }

    @Override
    public void onTextResult(String trans) {

    }

    @Override
    public void release() {
        log("Release");
        if (fakeAudioInput != null) {
            BuiltinAudioRecorder.getInstance().removeStream(fakeAudioInput);
            fakeAudioInput = null;
        }
    }

    @Override
    public void setCommandListener(CommandListener listener) {
        //No implement
    }

    @Override
    public synchronized void start(BluetoothDevice device) {
        BuiltinAudioRecorder.getInstance().addStream(fakeAudioInput);
    }

    @Override
    public synchronized void stop() {
        // The stream is kept here, so a later start can register it again.
        BuiltinAudioRecorder.getInstance().removeStream(fakeAudioInput);
    }

    @Override
    public void updateAudioSettings() {
        //No implement
    }
}

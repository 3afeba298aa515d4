/*
 * Adapts a ConnectionManager on the Serial Port Profile UUID to the SppClient interface. Outgoing
 * text is wrapped as one JSON line with a fixed prefix and queued on the connection only while
 * connected. Incoming bytes pass through SppDataForwarder to a Smt32DataThread, which is also
 * handed to the Smt32RemoteRecorder returned by createAudioInputStream(). Transitions arrive in
 * onStateChanged(), are mapped to integer codes, and are posted to a main-looper Handler, so the
 * listener runs on the UI thread.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.branovik.hearbysee.AppPreferences;

import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Smt32SppClient extends SppClient implements ConnectionManager.StateListener {
    /**
     * The standard Bluetooth Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private ConnectionManager connection;

    // 0 = none, 2 = connecting, 3 = connected, 4 = disconnecting
    private final AtomicInteger connectionState = new AtomicInteger(0);
    private AtomicBoolean running = new AtomicBoolean(false);

    private SppConnectStateChangeListener stateListener;
    private Smt32RemoteRecorder recorderStream;
    /**
     * Package-private so SppDataForwarder can reach it. It is created lazily by
     * createAudioInputStream().
     */
    Smt32DataThread recorder;

    private final Handler uiHandler;
    private final Context context;

    public Smt32SppClient(Context context, SppConnectStateChangeListener listener) {
        this.context = context;
        // Bound to the main looper, so listener callbacks run on the UI thread whatever thread
        // posts the message.
        this.uiHandler = new UiHandler(context.getMainLooper());
        this.stateListener = listener;
        this.connection = new ConnectionManager(SPP_UUID, "DataState", true);
        this.connection.setDataListener(new SppDataForwarder(this));
        this.connection.setStateListener(this);
    }

    /**
     * Message 1 carries the state code in arg1. The code is read again at send time, so it may
     * already reflect a later change.
     */
    private synchronized void sendStateMessage() {
        log("State: " + connectionState.get());
        this.uiHandler
                .obtainMessage(1, connectionState.get(), 0)
                .sendToTarget();
    }

    /**
     * Message 2 carries the name and address in a bundle; the handler uses only the name.
     */
    private synchronized void sendDeviceConnected(BluetoothDevice device) {
        log("DeviceConnected: " + device.getName() + " " + device.getAddress());
        Message msg = this.uiHandler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_address", device.getAddress());
        msg.setData(bundle);
        msg.sendToTarget();
    }


    @Override
    public synchronized void onPlainText(String text) {

    };

    private static void log(String s) {
        Log.i("DBug", "[SMT32 SPP Client] " + s);
    }

    @Override
    public void onOutgoingText(final String text) {
        onOutgoingText(text, null);
    }

    /**
     * pure is true and incoming false, marking text produced on this side, and localeCode goes in
     * subtext. The trailing newline ends the record, so each call sends one line.
     */
    @Override
    public void onOutgoingText(String text, String localeCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pure", true);
            jsonObject.put("text", text);
            jsonObject.put("subtext", localeCode);
            jsonObject.put("incoming", false);
            jsonObject.put("partial", false);
            jsonObject.put("end", true);
            jsonObject.put("override", true);
            jsonObject.put("sub", false);

            forwardData(("#@!~RTEXT:" + jsonObject.toString() + '\n').getBytes());
        } catch (JSONException e) {
            // never happen
        }
    }

    @Override
    public void onTextResult(String text) {

        // By default the result is final, incoming, not partial and not sub.
        onTextResult(text, false, true, false, true);
    }

    @Override
    public void onTextResult(String text, boolean sub, boolean incoming, boolean partial, boolean end) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("text", text);
            jsonObject.put("partial", partial);
            jsonObject.put("end", end);
            jsonObject.put("incoming", incoming);
            jsonObject.put("override", true);
            jsonObject.put("sub", sub);
            jsonObject.put("pure", false);

            forwardData(("#@!~RTEXT:" + jsonObject.toString() + '\n').getBytes());

        } catch (JSONException e) {
            // never happen
        }

    }

    @Override
    public void onNotification(String packageName, String appName, String title, String content) {

    }

    /**
     * Data is silently dropped unless the state is STATE_CONNECTED. The return value of write()
     * is not checked.
     */
    synchronized void forwardData(byte[] buf) {
        // Synchronized, so records from concurrent callers are queued whole and in call order.
        if (buf == null || buf.length == 0) return;
        if (SppConnectStateChangeListener.STATE_CONNECTED != this.connectionState.get()) {
            return;
        }

        if (connection != null) {
            connection.write(buf, 0, buf.length);
        }


    }

    @Override
    public void release() {
        // stop() runs first so the connection is torn down before the data thread is asked to
        // quit. Nulling recorder makes the next createAudioInputStream() start a new thread.
        stop();

        if (recorder != null) {
            recorder.requestQuit();
            recorder = null;
        }
    }

    @Override
    public void setCommandListener(CommandListener cmdListener) {

    }


    /**
     * Uses the manager's current state rather than the state argument. CONNECTING falls into the
     * final branch and maps to STATE_CONNECTING. Every state except CONNECTED marks the recorder
     * stream disconnected.
     */
    @Override
    public synchronized void onStateChanged(ConnectionManager.ConnectionState state, BluetoothDevice device) {
        ConnectionManager.ConnectionState connectionState = connection.getState();
        if(connectionState == ConnectionManager.ConnectionState.IDLE) {
            this.connectionState.set(SppConnectStateChangeListener.STATE_NONE);
            if(this.recorderStream != null) {
                this.recorderStream.setConnected(false);
            }
        } else if (connectionState == ConnectionManager.ConnectionState.CONNECTED) {
            this.connectionState.set(SppConnectStateChangeListener.STATE_CONNECTED);
            // A CONNECTED notification may carry a null device; in that case no name message is
            // posted.
            if (device != null) {
                sendDeviceConnected(device);
            }

            if (this.recorderStream != null) {
                this.recorderStream.setConnected(true);
            }
        } else if (connectionState == ConnectionManager.ConnectionState.DISCONNECTING) {
            this.connectionState.set(SppConnectStateChangeListener.STATE_DISCONNECTING);
            if(this.recorderStream != null) {
                this.recorderStream.setConnected(false);
            }
        } else {
            this.connectionState.set(SppConnectStateChangeListener.STATE_CONNECTING);
            if (this.recorderStream != null) {
                this.recorderStream.setConnected(false);
            }
        }
        // Posted after the state and stream updates, so the UI sees the final code.
        sendStateMessage();
    }

    @Override
    public synchronized void start(BluetoothDevice device) {
        // Repeated start() calls do nothing until stop() resets the flag.
        if ( running.compareAndSet(false, true) ) {
            log("SPP Start");

            connection.start(device);
        }
    }


    @Override
    public synchronized void stop() {
        if (running.compareAndSet(true, false)) {
            log("SPP Stop");
            connection.stop();
        }
    }

    @Override
    public void updateAudioSettings() {
        if(this.recorderStream != null) {
            // The preference is read on each call, so a change applies to the current stream
            // without reconnecting.
            this.recorderStream.setUsePhoneMic(AppPreferences.isUsePhoneMic(this.context));
        }
    }

    @Override
    public synchronized InputStream createAudioInputStream(int sample, int chunkSize) {
        // One data thread is kept across streams; when it is reused, frames buffered for the
        // previous stream are dropped.
        if(recorder == null) {
            recorder = new Smt32DataThread(this, sample, chunkSize);
            recorder.start();
        } else {
            recorder.clearFrames();
        }
        // Each call replaces recorderStream, so only the newest stream gets later connection and
        // microphone updates. Its initial connected flag reflects the state at this moment.
        recorderStream = new Smt32RemoteRecorder(recorder, SppConnectStateChangeListener.STATE_CONNECTED == connectionState.get(), AppPreferences.isUsePhoneMic(context));
        return recorderStream;
    }


    @Override
    public synchronized boolean isConnected() {
        return SppConnectStateChangeListener.STATE_CONNECTED == connectionState.get();
    }

    private class UiHandler extends Handler {
        UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dispatches on what: 1 delivers the state code from arg1, 2 the device name and 3 a
            // toast text, the last two read from the bundle.
            switch (msg.what) {
                case 1: // state change
                    if (stateListener != null) {
                        stateListener.onSppConnectStateChange(msg.arg1);
                    }
                    break;
                case 2: // device name
                    if (stateListener != null) {
                        stateListener.onUpdateDeviceName(msg.getData().getString("device_name"));
                    }
                    break;
                case 3: // toast
                    Toast.makeText(context, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}

/*
 * Bridges a Bluetooth serial-port connection to audio input. A ConnectionManager opened on the
 * standard SPP service UUID sends incoming bytes through DataForwarder into a single DataThread,
 * and that thread backs the RemoteRecorder streams handed out by createAudioInputStream.
 * Connection changes arrive in onStateChanged, which maps them onto SppConnectStateChangeListener
 * codes and keeps connectState and the current stream's connected flag in step. It then posts
 * messages to a main-looper handler, so the listener is called on the main thread. start and stop
 * are guarded so repeated calls do nothing, and writes are dropped unless the state is connected.
 */
package com.branovik.hearbysee.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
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

@SuppressLint("MissingPermission")
@SuppressWarnings("all")
public class BluetoothSppClient extends SppClient implements ConnectionManager.StateListener {
    /**
     * This is the well-known Bluetooth Serial Port Profile UUID that the connection is opened on.
     */
    private static final String sSppClassName = "00001101-0000-1000-8000-00805F9B34FB";
    private static final UUID sSppUuid = UUID.fromString(sSppClassName);
    private static final String pcmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/996.pcm";
    private final Context context;
    private final Handler handler;
    /**
     * Holds SppConnectStateChangeListener STATE_* values and starts at STATE_NONE; it is set and
     * read under the lock by onStateChanged and createAudioInputStream.
     */
    private final AtomicInteger connectState = new AtomicInteger(0);
    DataThread playbackThread;
    private RemoteRecorder inputStream;
    private SppConnectStateChangeListener stateListener;
    private ConnectionManager connection;
    private AtomicBoolean started = new AtomicBoolean(false);

    public BluetoothSppClient(Context context, SppConnectStateChangeListener listener) {
        this.context = context;
        // Messages go to the main looper, so the listener and Toast calls in MainHandler run on
        // the UI thread.
        handler = new MainHandler(context.getMainLooper());
        stateListener = listener;
        connection = new ConnectionManager(sSppUuid, "DataState", true);
        // Received bytes go to DataForwarder, which feeds playbackThread, and this instance
        // receives the state changes.
        connection.setDataListener(new DataForwarder(this));
        connection.setStateListener(this);
    }

    private synchronized void notifyDeviceConnected(BluetoothDevice device) {
        logInfo("DeviceConnected: " + device.getName() + " " + device.getAddress());
        // MainHandler reads what 2 and passes only device_name on to the listener; the address is
        // put in the Bundle but not forwarded.
        Message message = handler.obtainMessage(2);
        Bundle args = new Bundle();
        args.putString("device_name", device.getName());
        args.putString("device_address", device.getAddress());
        message.setData(args);
        message.sendToTarget();
    }

    private synchronized void notifyStateChanged() {
        logInfo("State: " + connectState.get());
        // Message what 1 carries the state code in arg1.
        handler.obtainMessage(1, connectState.get(), 0).sendToTarget();
    }

    static void logDebug(String message) {
        logInfo(message);
    }

    private static void logInfo(String message) {
        Log.i(
                "DBug",
                "[Badge SPP Client] " + message);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public synchronized void onStateChanged(ConnectionManager.ConnectionState state, BluetoothDevice target) {
        final ConnectionManager.ConnectionState current = connection.getState();
        if (current == ConnectionManager.ConnectionState.IDLE) {
            connectState.set(SppConnectStateChangeListener.STATE_NONE);
            if (inputStream != null) {
                inputStream.setConnected(false);
            }
        } else if (current == ConnectionManager.ConnectionState.CONNECTED) {
            connectState.set(SppConnectStateChangeListener.STATE_CONNECTED);
            if (target != null) {
                notifyDeviceConnected(target);
            }
            if (inputStream != null) {
                inputStream.setConnected(true);
            }
        } else if (current == ConnectionManager.ConnectionState.DISCONNECTING) {
            connectState.set(SppConnectStateChangeListener.STATE_DISCONNECTING);
            if (inputStream != null) {
                inputStream.setConnected(false);
            }
        } else {
            connectState.set(SppConnectStateChangeListener.STATE_CONNECTING);
            if (inputStream != null) {
                inputStream.setConnected(false);
            }
        }
        notifyStateChanged();
    }

    @Override
    public synchronized void onPlainText(String plainText) {
    }

    protected void notifyLowRate(boolean shouldNotify) {
        sendLowRateBroadcast(context, shouldNotify);
    }

    /**
     * Drops null or empty data and anything sent while the state is not STATE_CONNECTED, so writes
     * made while connecting or after a drop are lost, not queued.
     */
    synchronized void writeData(byte[] data) {
        if (data == null || data.length == 0 || SppConnectStateChangeListener.STATE_CONNECTED != connectState.get()) {
            return;
        }
        if (connection != null) {
            connection.write(data, 0, data.length);
        }
    }

    @Override
    public synchronized InputStream createAudioInputStream(int channelCount, int sampleRate) {
        if (playbackThread == null) {
            playbackThread = new DataThread(this, channelCount, sampleRate);
            playbackThread.start();
        } else {
            playbackThread.reset();
        }
        inputStream = new RemoteRecorder(playbackThread, SppConnectStateChangeListener.STATE_CONNECTED == connectState.get(),
                AppPreferences.isUsePhoneMic(context));
        return inputStream;
    }

    @Override
    public synchronized boolean isConnected() {
        return SppConnectStateChangeListener.STATE_CONNECTED == connectState.get();
    }

    @Override
    public boolean isSupportPlayback() {
        return true;
    }

    @Override
    public void onNotification(String packageName, String appName, String title, String content) {
    }

    @Override
    public void onOutgoingText(String text) {
    }

    @Override
    public void onTextResult(String text) {
    }

    @Override
    public void playPCMData16K(byte[] data, int length, int sampleRate) {
        if (playbackThread != null) {
            playbackThread.playTTS(data);
        }
    }

    @Override
    public void release() {
        stop();
        if (playbackThread != null) {
            playbackThread.quit();
            playbackThread = null;
        }
    }

    @Override
    public void setCommandListener(CommandListener listener) {
    }

    @Override
    public synchronized void start(BluetoothDevice device) {
        if (started.compareAndSet(false, true)) {
            logInfo("SPP Start");
            connection.start(device);
        }
    }

    @Override
    public synchronized void stop() {
        if (started.compareAndSet(true, false)) {
            logInfo("SPP Stop");
            connection.stop();
        }
    }

    @Override
    public void updateAudioSettings() {
        if (inputStream != null) {
            inputStream.setUsePhoneMic(AppPreferences.isUsePhoneMic(context));
        }
    }

    private class MainHandler extends Handler {

        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (stateListener != null) {
                        stateListener.onSppConnectStateChange(msg.arg1);
                    }
                    break;
                case 2:
                    if (stateListener != null) {
                        stateListener.onUpdateDeviceName(msg.getData().getString("device_name"));
                    }
                    break;
                case 3:
                    // Message what 3 shows the Bundle's toast string as a short Toast.
                    Toast.makeText(context, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}

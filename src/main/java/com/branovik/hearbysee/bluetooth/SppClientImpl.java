/*
 * Ties three ConnectionManager channels to the rest of the app. start and stop drive all three
 * together, plus a CommandReaderThread, and each state change from the command and data channels
 * is folded into one connectionState that a main-looper Handler reports to the
 * SppConnectStateChangeListener. Outgoing text goes out as newline-ended JSON messages on the
 * command channel, downlink bytes reach the AudioDataThread through DataStateForwarder, and
 * openAudioStream wraps that thread in a RemoteRecorder2. Speech passed to playPCMData16K is
 * resampled to 8 kHz, queued, and streamed by one executor thread as framed packets on the uplink
 * channel.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melsalio.hearbysee.AudioResample;
import com.branovik.hearbysee.AppPreferences;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth SPP client built on three RFCOMM channels: command, downlink data and uplink data.
 * Outgoing text and data are dropped unless connectionState is STATE_CONNECTED, which is set only
 * while both the command and data channels are CONNECTED.
 */
public class SppClientImpl extends SppClient implements ConnectionManager.StateListener, InfoListener {

    private final Context context;
    /**
     * Bound to the main looper, so listener callbacks and toasts posted through it run on the UI
     * thread.
     */
    private final Handler handler;

    private SppConnectStateChangeListener stateListener;
    private ConnectionManager commandChannel;
    private ConnectionManager dataChannel;
    private ConnectionManager dataUlChannel;

    private RemoteRecorder2 audioInput;
    private CommandListener commandListener;

    /**
     * Guards start and stop, so repeated calls do nothing until the opposite call runs.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    CommandReaderThread reader;

    /**
     * Holds one of the SppConnectStateChangeListener STATE values. It is recomputed on each
     * channel state change and gates all outgoing writes.
     */
    private final AtomicInteger connectionState = new AtomicInteger(0);

    /**
     * At most five resampled clips wait here; the oldest is dropped when a sixth arrives.
     */
    private final LinkedList<byte[]> pendingAudio = new LinkedList<>();
    private ExecutorService executor;

    AudioDataThread transport;

    /**
     * Set from the speaker flag in info messages; false until one arrives.
     */
    private boolean speakerSupported;

    private static void logError(Throwable error) {
        Log.i("DBug", "[SPP Client]", error);
    }

    private static void log(String text) {
        Log.i("DBug", "[SPP Client] " + text);
    }

    /**
     * Posts message 2 with name and address; the handler reads only the name.
     */
    private synchronized void notifyDeviceConnected(BluetoothDevice device) {
        log("DeviceConnected: " + device.getName() + " " + device.getAddress());
        Message m = handler.obtainMessage(2);
        Bundle b = new Bundle();
        b.putString("device_name", device.getName());
        b.putString("device_address", device.getAddress());
        m.setData(b);
        m.sendToTarget();
    }

    /**
     * Posts message 1 with the state in arg1, even when the state hasn't changed.
     */
    private synchronized void notifyConnectionState() {
        log("State: " + connectionState.get());
        Message m = handler.obtainMessage(1, connectionState.get(), 0);
        m.sendToTarget();
    }

    public Context getContext() {
        return context;
    }

    public SppClientImpl(Context context, SppConnectStateChangeListener l) {
        this.context = context;
        this.handler = new MessageHandler(context.getMainLooper());
        stateListener = l;
        commandChannel = new ConnectionManager(BluetoothUuids.COMMAND_STATE_UUID, "CommandState", true);
        // Command channel bytes go to ForwardingCallback, and data channel bytes go to
        // DataStateForwarder, which feeds the audio transport.
        commandChannel.setDataListener(new ForwardingCallback(this));
        commandChannel.setStateListener(this);
        dataChannel = new ConnectionManager(BluetoothUuids.DATA_STATE_UUID, "DataState", true);
        dataChannel.setDataListener(new DataStateForwarder(this));
        dataChannel.setStateListener(this);
        // The uplink channel gets no state listener, so its state never affects connectionState.
        dataUlChannel = new ConnectionManager(BluetoothUuids.DATA_UL_STATE_UUID, "DataULState", true);
        executor = Executors.newSingleThreadExecutor();
    }

    private class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 1:
                    if (stateListener != null) {
                        stateListener.onSppConnectStateChange(m.arg1);
                    }
                    break;
                case 2:
                    if (stateListener != null) {
                        Bundle bundle = m.getData();
                        stateListener.onUpdateDeviceName(bundle.getString("device_name"));
                    }
                    break;
                case 3:
                    Toast.makeText(context, m.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(m);
                    break;
            }
        }
    }

    /**
     * Creates and starts the AudioDataThread on first use and only resets it afterwards, so
     * sampleRate and channels matter only on the first call. Each call builds a new
     * RemoteRecorder2 seeded with the current connected flag and phone-mic preference, and only
     * that newest one receives later setConnected updates.
     */
    public InputStream openAudioStream(int sampleRate, int channels, String apmInfo) {
        if (transport == null) {
            transport = new AudioDataThread(this, sampleRate, channels);
            transport.start();
        } else {
            transport.reset();
        }
        transport.setApmInfo(apmInfo);
        audioInput = new RemoteRecorder2(transport, SppConnectStateChangeListener.STATE_CONNECTED == connectionState.get(),
                AppPreferences.isUsePhoneMic(context));
        return audioInput;
    }

    /**
     * Ignores the state argument and rereads the command and data channels. Both IDLE gives NONE,
     * both CONNECTED gives CONNECTED, both DISCONNECTING gives DISCONNECTING, and any mix, such as
     * command CONNECTED with data CONNECTING, gives CONNECTING.
     */
    @Override
    public void onStateChanged(ConnectionManager.ConnectionState state, BluetoothDevice device) {
        final ConnectionManager.ConnectionState commandState = commandChannel.getState();
        final ConnectionManager.ConnectionState dataState = dataChannel.getState();

        if (commandState == ConnectionManager.ConnectionState.IDLE && dataState == ConnectionManager.ConnectionState.IDLE) {
            connectionState.set(SppConnectStateChangeListener.STATE_NONE);
            if (audioInput != null) {
                audioInput.setConnected(false);
            }
        } else if (commandState == ConnectionManager.ConnectionState.CONNECTED && dataState == ConnectionManager.ConnectionState.CONNECTED) {
            connectionState.set(SppConnectStateChangeListener.STATE_CONNECTED);
            if (device != null) {
                notifyDeviceConnected(device);
            }
            if (transport != null) {
                transport.requestApmUpdate();
            }
            if (audioInput != null) {
                audioInput.setConnected(true);
            }
        } else if (commandState == ConnectionManager.ConnectionState.DISCONNECTING && dataState == ConnectionManager.ConnectionState.DISCONNECTING) {
            connectionState.set(SppConnectStateChangeListener.STATE_DISCONNECTING);
            if (audioInput != null) {
                audioInput.setConnected(false);
            }
        } else {
            connectionState.set(SppConnectStateChangeListener.STATE_CONNECTING);
            if (audioInput != null) {
                audioInput.setConnected(false);
            }
        }
        notifyConnectionState();
    }

    /**
     * Drops null text, empty text and anything sent while not CONNECTED. Otherwise the text is
     * encoded with the platform default charset and written to the command channel. The newline is
     * added only when missing, so callers whose text already ends in one don't get two.
     */
    @Override
    public synchronized void onPlainText(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (SppConnectStateChangeListener.STATE_CONNECTED != connectionState.get()) {
            return;
        }

        if (!text.endsWith("\n")) {
            text = text + "\n"; //to make sure the message end
        }

        if (commandChannel != null) {
            byte[] data = text.getBytes();
            commandChannel.write(data, 0, data.length);
        }
    }

    /**
     * Builds a NOTIFY message whose keys package, who, title, content and reply take packageName,
     * song, singer, album and transform in that order. A JSONException is only logged, and
     * whatever was put so far is still sent.
     */
    @Override
    public void onTrackInfo(String packageName, String song, String singer, String album, boolean transform) {
        final JSONObject object = new JSONObject();
        try {
            object.put("package", packageName);
            object.put("who", song);
            object.put("title", singer);
            object.put("content", album);
            object.put("reply", transform);
        } catch (JSONException e) {
            logError(e);
        }
        onPlainText("#@!~NOTIFY:" + object.toString() + "\n");
    }

    protected void setAudioRouting(boolean on) {
        sendLowRateBroadcast(context, on);
    }

    /**
     * Sends raw bytes on the downlink data channel; null data, empty data and data sent while not
     * CONNECTED are dropped.
     */
    synchronized void writeData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        if (SppConnectStateChangeListener.STATE_CONNECTED != connectionState.get()) {
            return;
        }

        if (dataChannel != null) {
            dataChannel.write(data, 0, data.length);
        }
    }

    /**
     * Same rules as writeData, for the uplink channel; the gate is connectionState, which reflects
     * only the command and data channels.
     */
    synchronized void writeDataUl(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        if (SppConnectStateChangeListener.STATE_CONNECTED != connectionState.get()) {
            return;
        }
        if (dataUlChannel != null) {
            dataUlChannel.write(data, 0, data.length);
        }
    }

    @Override
    public InputStream createAudioInputStream(int sampleRate, int channels) {
        return openAudioStream(sampleRate, channels, "GC;HP;NS;VD;EC;");
    }

    @Override
    public synchronized boolean isConnected() {
        return SppConnectStateChangeListener.STATE_CONNECTED == connectionState.get();
    }

    @Override
    public boolean isSupportPlayback() {
        return speakerSupported;
    }

    @Override
    public void onInfo(String json) {
        if (!TextUtils.isEmpty(json)) {
            log("Info: " + json);
            try {
                JSONObject object = new JSONObject(json);
                // optBoolean yields false when the key is missing or not a boolean.
                speakerSupported = object.optBoolean("speaker");
            } catch (JSONException e) {
                logError(e);
            }
        }
    }

    @Override
    public void onNotification(String packageName, String song, String singer, String album) {
        onTrackInfo(packageName, song, singer, album, false);
    }

    @Override
    public void onOutgoingText(String text) {
        onOutgoingText(text, null);
    }

    /**
     * Builds an RTEXT message marked pure, outgoing and final. On a JSONException nothing is sent,
     * because the send sits inside the try.
     */
    @Override
    public void onOutgoingText(String text, String original) {
        final JSONObject object = new JSONObject();
        try {
            object.put("pure", true);
            object.put("text", text);
            object.put("subtext", original);
            object.put("incoming", false);
            object.put("partial", false);
            object.put("end", true);
            object.put("override", true);
            object.put("sub", false);
            onPlainText("#@!~RTEXT:" + object.toString() + "\n");
        } catch (JSONException e) {
            //Ignore
        }
    }

    @Override
    public void onTextResult(String text) {
        // Defaults are: not a subtitle, incoming, not partial, and final.
        onTextResult(text, false, true, false, true);
    }

    @Override
    public void onTextResult(String text, boolean subtitle, boolean incoming, boolean partial, boolean end) {
        final JSONObject object = new JSONObject();
        try {
            object.put("text", text);
            object.put("partial", partial);
            object.put("end", end);
            object.put("incoming", incoming);
            object.put("override", true);
            object.put("sub", subtitle);
            object.put("pure", false);
            onPlainText("#@!~RTEXT:" + object.toString() + "\n");
        } catch (JSONException e) {
            //Ignore
        }
    }

    /**
     * Resamples 16 kHz mono PCM to 8 kHz and queues it. One executor task drains the queue and
     * streams each clip over the uplink channel as a start frame, paced audio frames and an end
     * frame. A null array, or a len of one byte or less, is ignored.
     */
    @Override
    public void playPCMData16K(byte[] wavData, int offset, int len) {
        log("playTTS " + len);
        if (wavData == null || len <= 1) {
            return;
        }

        // Copies the len bytes starting at offset, so the rest of the method can index from zero.
        if (offset != 0) {
            wavData = Arrays.copyOfRange(wavData, offset, offset + len);
        }

        synchronized (pendingAudio) {
            if (pendingAudio.size() >= 5) {
                pendingAudio.poll();
            }
            // Half as many bytes come out: 32000 bytes (16000 samples, one second) at 16 kHz
            // become 16000 bytes (8000 samples) at 8 kHz.
            final byte[] data8k = new byte[len / 2];
            final int result = AudioResample.oneshot(16000, 8000, 1, wavData, len / 2, data8k, data8k.length / 2);
            if (result > 0) {
                pendingAudio.offer(data8k);
            }

            // A drain task is submitted only when this clip took the queue from empty to one
            // entry. A task already draining picks up clips added meanwhile, and an extra task
            // that then finds the queue empty returns at once.
            if (pendingAudio.size() == 1) {
                executor.submit(() -> {
                    while (true) {
                        final byte[] audio;
                        synchronized (pendingAudio) {
                            if (pendingAudio.size() == 0) {
                                return;
                            }
                            audio = pendingAudio.poll();
                            if (audio == null) {
                                continue;
                            }
                        }
                        log("play one TTS " + audio.length);
                        // Frame type 1 precedes the clip: header, type, total length 13 and
                        // trailer with no payload, followed by a 100 ms pause.
                        if (isConnected()) {
                            ByteBuffer buffer = ByteBuffer.allocate(13);
                            buffer.put(BluetoothUuids.FRAME_HEADER)
                                    .put((byte) 1)
                                    .putInt(13)
                                    .put(BluetoothUuids.FRAME_TRAILER);
                            writeDataUl(buffer.array());


                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                logError(e);
                            }
                        }

                        int remaining = audio.length;
                        int offset8k = 0;
                        int maxDuration = 400;
                        final long start = System.currentTimeMillis();
                        // The loop stops as soon as the link drops, discarding the rest of the
                        // clip; the end frame is then skipped too.
                        while (isConnected()) {
                            // maxDuration * 2 caps each chunk at 800 bytes, which is 400 samples
                            // or 50 ms at 8 kHz.
                            final int len8k = Math.min(maxDuration * 2, remaining);
                            // Type 2 frames carry audio. The length field is the whole frame size,
                            // written big-endian by ByteBuffer, for example 813 for a full chunk.
                            final ByteBuffer frame = ByteBuffer.allocate(13 + len8k);
                            frame.put(BluetoothUuids.FRAME_HEADER)
                                    .put((byte) 2)
                                    .putInt(13 + len8k)
                                    .put(audio, offset8k, len8k)
                                    .put(BluetoothUuids.FRAME_TRAILER);
                            writeDataUl(frame.array());
                            remaining -= len8k;
                            offset8k += len8k;

                            // offset8k / 2 / 8 is the audio sent so far in milliseconds, and
                            // sleeping until 50 ms before that point keeps the sender about 50 ms
                            // ahead. Example: after three chunks, 2400 bytes is 150 ms; with 20 ms
                            // elapsed it sleeps 150 - 20 - 50 = 80 ms.
                            long sleep = offset8k / 2 / 8 - (System.currentTimeMillis() - start);
                            sleep -= 50;
                            if (sleep > 0) {
                                try {
                                    Thread.sleep(sleep);
                                } catch (InterruptedException e) {
                                    logError(e);
                                }
                            }
                            if (remaining <= 0) {
                                break;
                            }
                        }

                        // After a 200 ms pause, a type 3 frame with no payload follows the clip.
                        if (isConnected()) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                logError(e);
                            }
                            ByteBuffer buffer = ByteBuffer.allocate(13);
                            buffer.put(BluetoothUuids.FRAME_HEADER)
                                    .put((byte)3)
                                    .putInt(13)
                                    .put(BluetoothUuids.FRAME_TRAILER);
                            writeDataUl(buffer.array());
                        }
                        log("playTTSLocked done");
                    }
                });
            }
        }
    }

    /**
     * Stops the channels, ends the transport thread and shuts the executor down; shutdown still
     * lets an already submitted drain task finish.
     */
    @Override
    public void release() {
        stop();

        if (transport != null) {
            transport.quit();
            transport = null;
        }
        executor.shutdown();
    }

    @Override
    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
        // The listener is stored so the next start hands it to its new reader, and the running
        // reader gets it at once.
        if (reader != null) {
            reader.setCommandListener(commandListener);
        }
    }

    @Override
    public synchronized void start(BluetoothDevice device) {
        // Only the first start after construction or after stop does anything. A new reader is
        // made each time because a Java thread can't be started twice, and it is started before
        // the channels.
        if (started.compareAndSet(false, true)) {
            log("SPP Start");
            reader = new CommandReaderThread();
            reader.setCommandListener(commandListener);
            reader.setInfoListener(this);
            reader.start();

            commandChannel.start(device);
            dataChannel.start(device);
            dataUlChannel.start(device);
        }
    }

    @Override
    public synchronized void stop() {
        if (started.compareAndSet(true, false)) {
            log("SPP Stop");

            // After the channels stop, the reader thread exits once it has finished at most the
            // line it is reading.
            commandChannel.stop();
            dataChannel.stop();
            dataUlChannel.stop();
            if (reader != null) {
                reader.stopReading();
                reader = null;
            }
        }
    }

    /**
     * Re-reads the phone-mic preference into the current audio stream; does nothing before
     * openAudioStream has been called.
     */
    @Override
    public void updateAudioSettings() {
        if (audioInput != null) {
            audioInput.setUsePhoneMic(AppPreferences.isUsePhoneMic(context));
        }
    }
}

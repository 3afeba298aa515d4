/*
 * Runs as a started, unbound service that feeds audio from a chosen accessory into speech
 * recognition and sends the recognized and translated text back to it. onCreate picks an SppClient
 * by the saved accessory type, opens an audio stream from it, starts the recognizer when that
 * stream exists, and starts FrameReadThread. That thread reads the stream under audioLock and
 * passes each chunk to UIManager first, then to SpeechService if UIManager does not take it.
 * Recognizer callbacks post to the main thread, which sends text to the accessory and to
 * UIManager. onDestroy stops the loop, closes the stream under the same lock and releases the
 * client.
 */
package com.branovik.hearbysee;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.branovik.hearbysee.bluetooth.BluetoothSppClient;
import com.branovik.hearbysee.bluetooth.Smt32SppClient;
import com.branovik.hearbysee.bluetooth.FakeSppClient;
import com.branovik.hearbysee.bluetooth.SppClient;
import com.branovik.hearbysee.bluetooth.SppClientImpl;
import com.branovik.hearbysee.bluetooth.SppConnectStateChangeListener;
import com.branovik.hearbysee.speech.RecognizerListener;
import com.branovik.hearbysee.speech.ServiceConfig;
import com.branovik.hearbysee.speech.SpeechService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecognitionService extends Service implements SppConnectStateChangeListener,
        RecognizerListener, UIManager.OnServiceConfigChangeListener {

    private Handler mainHandler;

    /**
     * Stays null when the saved accessory type matches no branch and the phone microphone
     * preference is off.
     */
    private SppClient sppClient;

    private UIManager uiManager;

    private SpeechService speechService;

    /**
     * Loop flag for FrameReadThread: set true at the end of onCreate and false at the start of
     * onDestroy.
     */
    private boolean running;

    /**
     * Audio source read by FrameReadThread; null until a device stream is opened, and set back to
     * null when the service is destroyed. It is read and closed under audioLock.
     */
    private InputStream audioInput;

    /**
     * Reusable 2048-byte read buffer; each read passes on only its first count bytes.
     */
    private byte[] audioBuffer = new byte[0x800];
    private final Object audioLock = new Object();

    /**
     * Registered for bond-state changes in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver bondStateReceiver = new BondStateReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        // Only startService is supported; binding throws.
        throw new UnsupportedOperationException("Not Support");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logMessage(">>>>>>>> onCreate");

        // Handler on the main looper, used to run recognizer results on the main thread.
        mainHandler = new Handler(getMainLooper());

        uiManager = UIManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(bondStateReceiver, filter);

        //audio input device
        int deviceType = AppPreferences.getAccessoryType(this);
        logMessage("Accessory Type: " + deviceType);

        // Types 1, 2 and 4 follow the same steps with different client classes: create the client,
        // look up the saved address, start it on that device and open the audio stream. With no
        // saved address a toast asks for a device and audioInput stays null.
        if (1 == deviceType) {
            if (null == sppClient)
                sppClient = new Smt32SppClient(this, this);
            String address = UIManager.getLastConnectedDevice(this);
            if (TextUtils.isEmpty(address)) {
                Toast.makeText(this, "Select BT Device First", Toast.LENGTH_LONG).show();
            } else {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                if (device != null)
                    sppClient.start(device);
                audioInput = sppClient.createAudioInputStream(16000, 1);
            }
        } else if (2 == deviceType) {
            if (sppClient == null) {
                sppClient = new SppClientImpl(getApplicationContext(), this);
            }
            String address = UIManager.getLastConnectedDevice(this);
            if (TextUtils.isEmpty(address)) {
                Toast.makeText(this, "Select BT Device First", Toast.LENGTH_LONG).show();
            } else {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                if (device != null)
                    sppClient.start(device);
                audioInput = sppClient.createAudioInputStream(16000, 1);
            }
        } else if (3 == deviceType) {
            // Type 3 fails onCreate with an exception.
            throw new RuntimeException("Not supported yet");
        } else if (4 == deviceType) {
            if (null == sppClient)
                sppClient = new BluetoothSppClient(this, this);
            String address = UIManager.getLastConnectedDevice(this);
            if (TextUtils.isEmpty(address)) {
                Toast.makeText(this, "Select BT Device First", Toast.LENGTH_LONG).show();
            } else {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                if (device != null)
                    sppClient.start(device);
                audioInput = sppClient.createAudioInputStream(16000, 1);
            }
        } else if (5 == deviceType) {
            // Type 5 uses FakeSppClient, started with no device.
            if (null == sppClient) {
                sppClient = new FakeSppClient();
                sppClient.start(null);
                audioInput = sppClient.createAudioInputStream(16000, 1);
            }
        } else {
            logMessage("Not supported device type: " + deviceType);
            // For any other type, audio comes from FakeSppClient only when the phone-mic
            // preference is on; otherwise sppClient and audioInput stay null and the recognizer is
            // not started.
            if (AppPreferences.isUsePhoneMic(this)) {
                logMessage("Use phone MIC");
                if (null == sppClient) {
                    sppClient = new FakeSppClient();
                    sppClient.start(null);
                    audioInput = sppClient.createAudioInputStream(16000, 1);
                }
            }
        }

        speechService = SpeechService.getInstance(this);

        if (audioInput != null) {
            // The recognizer starts once an audio source exists: here, or in connectLastDevice when
            // the glasses are chosen later.
            ServiceConfig config = UIManager.getServiceConfig(this);
            //start detection
            speechService.startRecognizer(config, this);
        }

        // UIManager receives the client and listens for its commands; it also reports config
        // changes, which restart the recognizer through onServiceConfigChange.
        if (null != uiManager) {
            if (null != sppClient) {
                uiManager.updateSppClient(sppClient);
                sppClient.setCommandListener(uiManager);
            }
            uiManager.setOnServiceConfigChangeListener(this);
            uiManager.startService(this);
        }

        // The read thread starts even when audioInput is null; it then polls every 100 ms until a
        // stream appears through connectLastDevice.
        new FrameReadThread().start();

        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system restart the service with a null intent, hence the null
        // check; only the device-changed action triggers a reconnect.
        if (intent != null && "com.branovik.hearbysee.RecognitionService.ACTION_CONNECTED_DEVICE_CHANGED"
                .equals(intent.getAction())) {
            connectLastDevice();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        logMessage(">>>>>>>> onDestroy");

        // Cleared first so the read loop exits after its current pass.
        running = false;

        //close channel
        synchronized (audioLock) {
            if (null != audioInput) {
                try {
                    audioInput.close();
                } catch (IOException e) {
                    logError(e);
                }
                audioInput = null;
            }
        }

        uiManager.stopService(this);

        if (null != speechService) {
            speechService.stopRecognizer();
            speechService = null;
        }

        if (null != sppClient) {
            sppClient.release();
            sppClient = null;
        }

        unregisterReceiver(bondStateReceiver);

        super.onDestroy();

        logMessage("Bye bye");
    }

    @Override
    public void onIntermediateResult(String text, String translation) {
        // Posted to the main thread. When a translation is present it is sent to the accessory
        // before the recognized text, and UIManager gets both afterwards; empty text sends
        // nothing, even with a translation.
        mainHandler.post(() -> {
            if (!TextUtils.isEmpty(text)) {
                if (!TextUtils.isEmpty(translation))
                    sendTextResult(translation, true, false, true);
                sendTextResult(text, true, false, false);

                uiManager.onIntermediateResult(text, translation);
            }
        });
    }

    @Override
    public void onFinalResult(String text, String translation) {

        // Debug dump: writes a timestamped block to HostDump/asr.txt on external storage.
        // FileOutputStream without append replaces the file each time, so only the latest final
        // result is kept; if HostDump does not exist the open fails and the dump is skipped.
        if (AppPreferences.isDebugDumpAsrText(this)) {
            File workspace = android.os.Environment.getExternalStorageDirectory();
            File asrDir = new File(workspace, "HostDump");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
            Date date = new Date();
            try {
                PrintWriter writer = new PrintWriter(new FileOutputStream(new File(asrDir, "asr" + ".txt")));
                writer.print("--- ");
                writer.print(format.format(date));
                writer.print(" ---");
                writer.println();
                writer.println(text);
                if (!TextUtils.isEmpty(translation))
                    writer.println(translation);
                writer.println();
                writer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Final results send the original text with the final flag set and the translation with
        // neither flag set; unlike intermediate results, empty text is not filtered out.
        mainHandler.post(() -> {
            if (!TextUtils.isEmpty(translation))
                sendTextResult(translation, false, false, true);
            sendTextResult(text, false, true, false);

            uiManager.onFinalResult(text, translation);
        });
    }

    @Override
    public void onUpdateDeviceName(String deviceName) {
        if (uiManager != null)
            uiManager.onUpdateDeviceName(deviceName);
    }

    @Override
    public void onServiceConfigChange(ServiceConfig config) {
        // Applies a new config by stopping and restarting the recognizer; does nothing once
        // onDestroy has cleared speechService.
        if (speechService != null) {
            speechService.stopRecognizer();
            speechService.startRecognizer(config, this);
        }
    }

    @Override
    public void onSppConnectStateChange(int state) {

        switch (state) {
            case STATE_NONE: {
                logMessage("SPP Idle");
                break;
            }
            case STATE_CONNECTED: {
                logMessage("SPP Connected");
                break;
            }
            case STATE_CONNECTING: {
                logMessage("SPP Connecting");
                break;
            }
            case STATE_DISCONNECTING: {
                logMessage("SPP Connecting");
                break;
            }

            default:
                break;
        }

        // Each state change, including unlisted values, is broadcast with the state in the "state"
        // extra before UIManager is told.
        Intent intent = new Intent("com.branovik.hearbysee.RecognitionService.ACTION_DEVICE_STATE_CHANGED");
        intent.putExtra("state", state);
        sendBroadcast(intent);

        if (uiManager != null)
            uiManager.onSppConnectStateChange(state);
    }

    /**
     * Maps to the client's onTextResult argument order: text, translation flag, a constant true,
     * interim, final; nothing is sent without a client.
     */
    private void sendTextResult(String text, boolean interim, boolean isFinal, boolean translation) {
        if (null != sppClient)
            sppClient.onTextResult(text, translation, true, interim, isFinal);
    }

    /**
     * Pumps audio from audioInput: it waits 500 ms before the first pass, then loops while running
     * is true.
     */
    private class FrameReadThread extends Thread {

        FrameReadThread() {
            super("FrameReadThread");
        }

        @Override
        public void run() {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                logError(e);
            }

            logMessage("Start read frame");

            while (running) {

                // Each whole pass, including the blocking read and the short sleeps, runs under
                // audioLock, so a close in onDestroy waits for the pass to end.
                synchronized (audioLock) {

                    if (null == audioInput) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // ignored
                        }
                        continue;
                    }

                    int count = 0;
                    try {
                        count = audioInput.read(audioBuffer);
                    } catch (IOException e) {
                        logError(e);
                    }

                    if (count > 0) {
                        // UIManager gets each chunk first; if it returns true the chunk is
                        // consumed and the recognizer never sees it. Without a UIManager every
                        // chunk goes to the recognizer.
                        if (uiManager == null || !uiManager.onDataReady(audioBuffer, 0, count, 1)) {
                            if (speechService != null) {
                                speechService.onAudioData(audioBuffer, 0, count);
                            }
                        }
                    } else {
                        // A read returning 0 or -1, or an IOException that leaves count at 0,
                        // backs off for 10 ms so the loop does not spin.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // ignored
                        }
                    }
                }
            }

            logMessage("Read frame thread exit");
        }
    }

    /**
     * Restarts the link on the saved device. An existing stream is kept and not recreated; a new
     * one gets the recognizer.
     */
    private void connectLastDevice() {
        String address = UIManager.getLastConnectedDevice(this);
        if (!TextUtils.isEmpty(address)) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // Without a client, as with an unknown type and the phone mic off, nothing happens.
            if (device != null && sppClient != null) {
                sppClient.stop();
                sppClient.start(device);
                if (audioInput == null) {
                    audioInput = sppClient.createAudioInputStream(16000, 1);
                    speechService.startRecognizer(UIManager.getServiceConfig(this), this);
                }
            }
        }
    }

    /***********************
     * Log Functions
     ***********************/
    void logMessage(String message) {
        // All service logs use the DBug tag with a class prefix at info level; errors go out at
        // warn level with their stack trace.
        Log.i("DBug", "[RecognitionService] " + message);
    }

    private void logError(Throwable throwable) {
        Log.w("DBug", "[RecognitionService]", throwable);
    }
}

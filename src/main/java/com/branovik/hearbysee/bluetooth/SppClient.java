/*
 * Defines the client contract the app drives. Abstract methods cover connection start and stop,
 * audio input streams, connection status, text and notification hooks, settings updates and
 * release. Optional hooks, such as playback and the longer text variants, do nothing by default.
 */
package com.branovik.hearbysee.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import java.io.InputStream;

/**
 * 客户端接口抽象
 *
 */
public abstract class SppClient {
    @Keep
    public abstract void start(BluetoothDevice device);

    @Keep
    public abstract void stop();

    @Keep
    public abstract InputStream createAudioInputStream(int channelCount, int sampleRate);

    @Keep
    public boolean isSupportPlayback() {
        return false;
    }

    @Keep
    public void playPCMData16K(byte[] data, int length, int sampleRate) {
    }

    @Keep
    public abstract boolean isConnected();

    @Keep
    public abstract void onTextResult(String text);

    @Keep
    public void onTextResult(String text, boolean isStreaming, boolean has2lang, boolean isUserContent, boolean isAiResponse) {
    }

    public void onPlainText(String plainText) {
    }

    @Keep
    public abstract void onOutgoingText(String text);

    @Keep
    public void onOutgoingText(String text, String isUserContent) {
    }

    public void onTrackInfo(String trackTitle, String artistName, String albumArtUrl, String mediaId,
                            boolean isPlaying) {
    }

    @Keep
    public abstract void onNotification(String packageName, String appName, String title, String content);

    @Keep
    public abstract void release();

    @Keep
    public abstract void updateAudioSettings();

    @Keep
    public abstract void setCommandListener(CommandListener listener);

    /**
     * Broadcasts the low-rate action with status 1 when shouldNotify is true and 0 otherwise;
     * BluetoothSppClient calls it through notifyLowRate.
     */
    protected void sendLowRateBroadcast(Context context, boolean shouldNotify) {
        Intent action = new Intent("RecognitionService.ACTION_LOW_RATE_BLUETOOTH");
        action.putExtra("status", shouldNotify ? 1 : 0);
        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(action);
    }
}

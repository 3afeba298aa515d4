/*
 * Loads one bundled sound into a single-stream SoundPool at construction and replays it on demand
 * until release() frees the pool.
 */
package com.branovik.hearbysee;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class FailureSoundPlayer {

    private SoundPool soundPool;
    private int soundId;

    FailureSoundPlayer(Context context) {
        this.soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        int soundId;
        try (AssetFileDescriptor sound = context.getAssets().openFd("failure.ogg")) {
            soundId = this.soundPool.load(sound, 1);
        } catch (IOException e) {
            // A soundId of 0 marks the load as failed, and playFailureSound skips playback for any
            // id not above 0.
            soundId = 0;
        }
        this.soundId = soundId;
    }

    void playFailureSound() {
        if (this.soundPool != null && this.soundId > 0) {
            this.soundPool.play(this.soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    void release() {
        if (this.soundPool != null) {
            this.soundPool.release();
            // Nulling the pool makes later play or release calls do nothing.
            this.soundPool = null;
        }
    }
}

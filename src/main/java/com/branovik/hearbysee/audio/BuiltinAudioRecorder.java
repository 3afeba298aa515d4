/*
 * Shares one microphone capture among several readers. getInstance lazily creates the single
 * recorder. addStream, removeStream, pause and resume are synchronized, and each ends in update:
 * update starts a thread running run when capture is wanted and no thread is running, and it
 * clears the flag and the thread reference when capture is no longer wanted. The capture loop fans
 * each PCM chunk out to the stream list, a copy-on-write list that other threads can change while
 * it is being iterated.
 */
package com.branovik.hearbysee.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone microphone, shared: one AudioRecord (16 kHz mono 16-bit) runs while at least one
 * open stream is registered and the recorder is not paused, and each chunk it reads is written to
 * every registered stream. A stream once closed is dropped and not taken again.
 */
public class BuiltinAudioRecorder implements Runnable {
    private static final int SAMPLE_RATE = 16000;
    /**
     * Created on the first getInstance call; that method is synchronized, so two callers cannot
     * create two instances.
     */
    private static BuiltinAudioRecorder instance;

    private final List<WritableInputStream> streams = new CopyOnWriteArrayList<>();
    private boolean paused;
    private volatile Thread captureThread;
    private volatile boolean capturing;

    public static synchronized BuiltinAudioRecorder getInstance() {
        if (instance == null) {
            instance = new BuiltinAudioRecorder();
        }
        return instance;
    }

    private static void log(String text) {
        Log.i("DBug", "[BuiltinAudioRecorder] " + text);
    }

    public synchronized void addStream(WritableInputStream stream) {
        // Null, closed or already registered streams are not added, but update still runs.
        if (stream != null && stream.open.get() && !streams.contains(stream)) {
            streams.add(stream);
        }
        update();
    }

    public synchronized void removeStream(InputStream stream) {
        streams.remove(stream);
        update();
    }

    /** A new stream of its own, fed until releaseStream. */
    public InputStream openStream() {
        // 16000 samples × 1 channel × 2 bytes gives each stream 32000 bytes of buffer.
        WritableInputStream stream = new RingBufferInputStream(SAMPLE_RATE, 1);
        addStream(stream);
        return stream;
    }

    public void releaseStream(InputStream stream) {
        removeStream(stream);
    }

    public synchronized void pause() {
        paused = true;
        update();
    }

    public synchronized void resume() {
        paused = false;
        update();
    }

    private void update() {
        // Capture is wanted only while at least one stream is registered and the recorder is not
        // paused.
        boolean wanted = !paused && !streams.isEmpty();
        if (wanted && !capturing) {
            capturing = true;
            captureThread = new Thread(this, "BuiltinAudioRecorder");
            captureThread.start();
        } else if (!wanted && capturing) {
            capturing = false;
            // The old thread is not interrupted: it stops when its next loop check sees the flag
            // or the changed reference, and a later update may start a new thread before that
            // happens.
            captureThread = null;
        }
    }

    @Override
    public void run() {
        // The AudioRecord buffer (twice the minimum) and the read chunk (the minimum) both come
        // from the platform's minimum size for 16 kHz mono 16-bit.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
        byte[] buffer = new byte[size];
        try {
            record.startRecording();
            log("Start recording");
            // The identity check lets a retired thread stop even after capturing has been set
            // again for a newer thread.
            while (capturing && Thread.currentThread() == captureThread) {
                int n = record.read(buffer, 0, buffer.length);
                if (n > 0) {
                    for (WritableInputStream stream : streams) {
                        if (stream.open.get()) {
                            stream.write(buffer, 0, n);
                        } else {
                            // Closed streams are dropped here; removing during the loop is allowed
                            // because the copy-on-write iterator works on its own snapshot.
                            removeStream(stream);
                        }
                    }
                } else if (n < 0) {
                    // A negative count is an AudioRecord error code and ends this thread's
                    // capture.
                    log("Read error " + n);
                    break;
                }
            }
        } catch (IllegalStateException e) {
            log("Cannot record: " + e.getMessage());
        } finally {
            // Runs on every exit path, including a failed startRecording, so the microphone is
            // freed.
            record.release();
            log("Stop recording");
        }
    }
}

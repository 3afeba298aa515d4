/*
 * Nothing is decoded until startCodec succeeds. Until then, or after a failed start or release,
 * feed returns at once because codec is null. Each feed queues at most one input frame, waiting up
 * to TIMEOUT_US for a free input buffer, and then drains every output buffer that is ready without
 * waiting. The methods synchronize on the decoder, so a feed cannot overlap a start, stop or
 * release.
 */
package com.branovik.hearbysee.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes pushed frames of one audio format with the platform's MediaCodec and hands each block
 * of 16-bit PCM to the listener, between the buffer's position and limit.
 */
abstract class MediaCodecDecoder {
    interface Listener {
        void onDecodeData(ByteBuffer audio);
    }

    /**
     * Microseconds, so 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    private final String mime;
    private final int sampleRate;
    private final Listener listener;
    private MediaCodec codec;

    MediaCodecDecoder(String mime, int sampleRate, Listener listener) {
        this.mime = mime;
        this.sampleRate = sampleRate;
        this.listener = listener;
    }

    public synchronized void startCodec() {
        if (codec != null) {
            return;
        }
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(MediaFormat.createAudioFormat(mime, sampleRate, 1), null, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            Log.w("DBug", "[Decoder] cannot start " + mime, e);
            // Left null so a later startCodec can try again.
            codec = null;
        }
    }

    public synchronized void feed(byte[] data, int offset, int size) {
        if (codec == null) {
            return;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        // A negative index means no input buffer freed up within the timeout. That frame is
        // dropped, but ready output is still drained below.
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data, offset, size);
            codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        // MediaCodec's negative info codes, such as "try again later" or a format change, also end
        // the loop.
        while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            ByteBuffer output = codec.getOutputBuffer(out);
            if (output != null && info.size > 0) {
                output.position(info.offset);
                output.limit(info.offset + info.size);
                // The listener must use the data before returning, since the buffer is released
                // right after.
                listener.onDecodeData(output);
            }
            codec.releaseOutputBuffer(out, false);
        }
    }

    public synchronized void stopCodec() {
        if (codec != null) {
            // After stopCodec the codec stays set, so startCodec returns early. Only release
            // clears it.
            codec.stop();
        }
    }

    public synchronized void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}

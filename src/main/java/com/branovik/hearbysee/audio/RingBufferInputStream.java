package com.branovik.hearbysee.audio;

import com.branovik.hearbysee.util.RingBuffer;

/**
 * Holds one second of audio written by a recorder. A read waits briefly for data and returns what
 * is there, 0 when nothing came and -1 once the stream is closed.
 */
public class RingBufferInputStream extends WritableInputStream {
    private static final long READ_WAIT_MS = 100;
    private final RingBuffer ringBuffer;

    public RingBufferInputStream(int sampleRate, int channels) {
        ringBuffer = new RingBuffer(sampleRate * channels * 2);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) {
        ringBuffer.write(buffer, offset, length);
        notifyAll();
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) {
        if (open.get() && ringBuffer.available() == 0) {
            try {
                wait(READ_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!open.get()) {
            return -1;
        }
        return ringBuffer.read(buffer, offset, length);
    }

    @Override
    public synchronized int available() {
        return ringBuffer.available();
    }

    @Override
    public synchronized void close() {
        open.set(false);
        notifyAll();
    }
}

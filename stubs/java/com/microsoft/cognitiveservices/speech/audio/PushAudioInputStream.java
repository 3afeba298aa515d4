/*
 * Stand-in for the cloud speech SDK, whose recognition runs in the cloud and cannot be reached
 * here: only the members the app calls. Recognition finds the utterances in the pushed 16 kHz
 * 16-bit mono audio by their energy and reports each one, first as it grows, then when a pause
 * ends it, with a text computed from that audio (its length and loudness). A recognizer whose key
 * is empty is refused, as the service refuses it.
 */
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Audio pushed by the app, read by the recognizer; an empty block marks the end. */
public class PushAudioInputStream extends AudioInputStream {
    private static final byte[] END = new byte[0];
    private final BlockingQueue<byte[]> blocks = new LinkedBlockingQueue<>();
    PushAudioInputStream() {
    }

    public void write(byte[] data) {
        if (data.length > 0) {
            blocks.add(data.clone());
        }
    }

    public void close() {
        blocks.add(END);
    }

    /** The next block, null when none came within the wait, or an empty block at the end. */
    public byte[] read(long waitMs) throws InterruptedException {
        return blocks.poll(waitMs, TimeUnit.MILLISECONDS);
    }
}

/*
 * Host part (stubs/host): the phone's microphone. Robolectric's AudioRecord reads from here: what
 * the run queues (speech from espeak-ng, or tones) and silence otherwise, 16 kHz 16-bit mono paced
 * in real time.
 */
package com.branovik.hearbysee.host;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;

import standin.Espeak;

public class Microphone {
    static final int BYTES_PER_MS = 32;
    private static final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
    private static byte[] current;
    private static int position;
    private static volatile long lastRead;

    /** Makes AudioRecord read from this microphone. */
    public static void install() {
        queue.clear();
        current = null;
        lastRead = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return read(data, offset, size);
            }
        });
    }

    /** Someone near the phone says the text (in English), followed by a pause. */
    public static void say(String text) throws IOException {
        queue.add(Espeak.synthesize(text, "en", 175));
        queue.add(new byte[BYTES_PER_MS * 1000]);
    }

    /** Someone near the phone makes a tone (see sine), followed by a pause. */
    public static void tone(int ms, int amplitude) {
        queue.add(sine(ms, amplitude));
        queue.add(new byte[BYTES_PER_MS * 1000]);
    }

    /** A 440 Hz tone of the given length and amplitude (0 to 32767), 16 kHz 16-bit mono. */
    public static byte[] sine(int ms, int amplitude) {
        byte[] pcm = new byte[ms * BYTES_PER_MS];
        for (int i = 0; i < pcm.length / 2; i++) {
            int s = (int) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** True while the app reads the microphone (it read within the last 200 ms). */
    public static boolean listening() {
        return System.currentTimeMillis() - lastRead < 200;
    }

    /** True while queued sound is still being heard. */
    public static synchronized boolean busy() {
        return current != null || !queue.isEmpty();
    }

    static synchronized int fill(byte[] data, int offset, int size) {
        if (current == null) {
            current = queue.poll();
            position = 0;
        }
        int n = size;
        if (current == null) {
            java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
        } else {
            n = Math.min(size, current.length - position);
            System.arraycopy(current, position, data, offset, n);
            position += n;
            if (position == current.length) {
                current = null;
            }
        }
        return n;
    }

    static int read(byte[] data, int offset, int size) {
        lastRead = System.currentTimeMillis();
        int n = fill(data, offset, size & ~1);
        try {
            Thread.sleep(Math.max(1, n / BYTES_PER_MS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return n;
    }
}

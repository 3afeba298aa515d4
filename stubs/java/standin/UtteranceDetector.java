/*
 * Part of the speech stand-ins (stubs/): finds utterances in 16 kHz 16-bit mono audio by their
 * energy, for the two cloud recognizer stand-ins, and names each one by what was measured (its
 * length and loudness), since there is no cloud service to say what was spoken.
 */
package standin;

import java.util.Locale;

public class UtteranceDetector {
    public interface Listener {
        /** an utterance is growing; every INTERIM_FRAMES frames */
        void onPartial(String text, long offsetMs, long durationMs);

        /** an utterance ended with a pause, or with the audio */
        void onFinal(String text, long offsetMs, long durationMs);
    }

    /** 20 ms frames */
    static final int FRAME_BYTES = 640;
    static final double SPEECH_RMS = 500;
    static final int END_FRAMES = 30;
    static final int INTERIM_FRAMES = 10;

    private final Listener listener;
    private final byte[] frame = new byte[FRAME_BYTES];
    private int filled;
    private long frames;
    private long start = -1;
    private int quiet;
    private int count;
    private double energy;
    private int loudFrames;

    public UtteranceDetector(Listener listener) {
        this.listener = listener;
    }

    public void write(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; ) {
            int n = Math.min(offset + length - i, FRAME_BYTES - filled);
            System.arraycopy(data, i, frame, filled, n);
            filled += n;
            i += n;
            if (filled == FRAME_BYTES) {
                frame();
                filled = 0;
            }
        }
    }

    public boolean inUtterance() {
        return start >= 0;
    }

    private void frame() {
        double sum = 0;
        for (int i = 0; i + 1 < FRAME_BYTES; i += 2) {
            int sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / (FRAME_BYTES / 2.0));
        boolean loud = rms > SPEECH_RMS;
        if (start < 0 && loud) {
            start = frames;
            energy = 0;
            loudFrames = 0;
            quiet = 0;
        }
        if (start >= 0) {
            if (loud) {
                energy += rms * rms;
                loudFrames++;
                quiet = 0;
            } else {
                quiet++;
            }
            if (quiet >= END_FRAMES) {
                end();
            } else if ((frames - start + 1) % INTERIM_FRAMES == 0) {
                report(false);
            }
        }
        frames++;
    }

    private void report(boolean last) {
        long length = frames - start + 1 - quiet;
        double db = 20 * Math.log10(Math.sqrt(energy / Math.max(1, loudFrames)) / 32768.0);
        String text = String.format(Locale.US, "utterance %d: %.1f s at %d dBFS", count + 1, length * 0.02, Math.round(db));
        if (last) {
            listener.onFinal(text, start * 20, length * 20);
        } else {
            listener.onPartial(text, start * 20, length * 20);
        }
    }

    /** Ends the utterance under way, if any. */
    public void end() {
        if (start >= 0) {
            report(true);
            count++;
            start = -1;
        }
    }
}

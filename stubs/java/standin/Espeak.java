/*
 * Part of the speech stand-ins (stubs/): speech synthesis handed on to Debian's espeak-ng, its
 * 22050 Hz output resampled to the 16 kHz 16-bit mono PCM the cloud services answer with.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Espeak {
    static final int RATE = 16000;

    /** Raw 16 kHz s16le mono PCM of the text spoken in the espeak-ng voice, e.g. "en" or "cmn". */
    public static byte[] synthesize(String text, String voice, int wordsPerMinute) throws IOException {
        Process process = new ProcessBuilder("espeak-ng", "-v", voice, "-s", Integer.toString(wordsPerMinute), "--stdout", text)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(wav);
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("espeak-ng failed for voice " + voice);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return toPcm16k(wav.toByteArray());
    }

    /** The samples of a PCM16 mono WAV file, linearly resampled to 16 kHz. */
    static byte[] toPcm16k(byte[] wav) throws IOException {
        int pos = 12, rate = 0, dataStart = -1, dataLength = 0;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, "US-ASCII");
            int size = le32(wav, pos + 4);
            if (id.equals("fmt ")) {
                rate = le32(wav, pos + 12);
            } else if (id.equals("data")) {
                dataStart = pos + 8;
                dataLength = Math.min(wav.length - dataStart, size < 0 ? Integer.MAX_VALUE : size);
                break;
            }
            pos += 8 + size;
        }
        if (rate <= 0 || dataStart < 0) {
            throw new IOException("not a WAV stream");
        }
        int inSamples = dataLength / 2;
        int outSamples = (int) ((long) inSamples * RATE / rate);
        byte[] out = new byte[outSamples * 2];
        for (int i = 0; i < outSamples; i++) {
            double x = (double) i * rate / RATE;
            int i0 = (int) x;
            int i1 = Math.min(i0 + 1, inSamples - 1);
            double f = x - i0;
            int s0 = (short) ((wav[dataStart + 2 * i0] & 0xff) | (wav[dataStart + 2 * i0 + 1] << 8));
            int s1 = (short) ((wav[dataStart + 2 * i1] & 0xff) | (wav[dataStart + 2 * i1 + 1] << 8));
            int s = (int) Math.round(s0 + (s1 - s0) * f);
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    private static int le32(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] << 24);
    }
}

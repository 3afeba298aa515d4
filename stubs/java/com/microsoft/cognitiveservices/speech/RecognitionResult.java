/*
 * Stand-in for the cloud speech SDK, whose recognition runs in the cloud and cannot be reached
 * here: only the members the app calls. Recognition finds the utterances in the pushed 16 kHz
 * 16-bit mono audio by their energy and reports each one, first as it grows, then when a pause
 * ends it, with a text computed from that audio (its length and loudness). A recognizer whose key
 * is empty is refused, as the service refuses it.
 */
package com.microsoft.cognitiveservices.speech;

import java.math.BigInteger;

public class RecognitionResult {
    private final String text;
    private final BigInteger offset;
    private final BigInteger duration;

    RecognitionResult(String text, long offsetTicks, long durationTicks) {
        this.text = text;
        this.offset = BigInteger.valueOf(offsetTicks);
        this.duration = BigInteger.valueOf(durationTicks);
    }

    public String getText() {
        return text;
    }

    /** in 100 ns ticks from the start of the audio */
    public BigInteger getOffset() {
        return offset;
    }

    /** in 100 ns ticks */
    public BigInteger getDuration() {
        return duration;
    }
}

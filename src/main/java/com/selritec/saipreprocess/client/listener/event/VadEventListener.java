/*
 * Receives voice activity start, end and no-speech events, plus an end-detection timeout.
 */
package com.selritec.saipreprocess.client.listener.event;

public interface VadEventListener {
    void onDetectVadEndTimeout();

    void onNoSpeechDetected(String sessionId);

    void onVadBegin(String sessionId);

    void onVadEnd(String sessionId);
}

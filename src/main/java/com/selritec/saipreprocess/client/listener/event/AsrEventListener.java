/*
 * Receives ASR data-length feedback and recognized text, each keyed by a session id.
 */
package com.selritec.saipreprocess.client.listener.event;

public interface AsrEventListener {
    void onFeedbackAsrDataInfo(String sessionId, long dataLen);

    void onReceiveAsrResult(String sessionId, String text);
}

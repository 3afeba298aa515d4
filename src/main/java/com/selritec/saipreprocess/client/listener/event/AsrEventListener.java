package com.selritec.saipreprocess.client.listener.event;

public interface AsrEventListener {
    /**
     * Here sessionId is a long, while onReceiveAsrResult gets a String id.
     */
    void onFeedbackAsrDataInfo(String json, long sessionId);

    void onReceiveAsrResult(String json, String sessionId);
}

/*
 * Mutable holder for recognized text and its dialog id, tagged with the ASR namespace; updateEvent
 * overwrites both fields so one instance can be refilled.
 */
package com.selritec.saipreprocess.kernal.entity;

public class AsrEvent implements Event {
    private static final String NAMESPACE = "namespace-asr";

    private String dialogId;
    private String text;

    public String getDialogId() {
        return dialogId;
    }

    public String getNameSpace() {
        return NAMESPACE;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "AsrEvent{" +
                "dialogId='" + dialogId + '\'' +
                ", text='" + text + '\'' +
                '}';
    }

    /**
     * Both fields stay null until the first call, and toString then prints them as null.
     */
    public void updateEvent(String dialogId, String text) {
        this.dialogId = dialogId;
        this.text = text;
    }
}

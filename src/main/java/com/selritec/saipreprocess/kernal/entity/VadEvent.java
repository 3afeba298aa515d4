/*
 * Mutable holder pairing a dialog id with an integer VAD code under the VAD namespace, refilled in
 * place by updateEvent.
 */
package com.selritec.saipreprocess.kernal.entity;

public class VadEvent implements Event {
    private static final String NAMESPACE = "namespace-vad";

    private String dialogId;
    /**
     * Starts at 0 and keeps whatever code the last updateEvent passed; this class gives the value
     * no meaning of its own.
     */
    private int code;

    public int getCode() {
        return code;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getNameSpace() {
        return NAMESPACE;
    }

    @Override
    public String toString() {
        return "VadEvent{" +
                "dialogId='" + dialogId + '\'' +
                ", code=" + code +
                '}';
    }

    public void updateEvent(String dialogId, int code) {
        this.dialogId = dialogId;
        this.code = code;
    }
}

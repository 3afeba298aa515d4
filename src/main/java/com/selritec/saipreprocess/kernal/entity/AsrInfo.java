/*
 * Plain mutable pair of a dialog id and a data length, matching the arguments of
 * feedbackAsrDataInfo.
 */
package com.selritec.saipreprocess.kernal.entity;

public class AsrInfo {
    private String dialogId;
    private long dataLen;

    public long getDataLen() {
        return dataLen;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDataLen(long dataLen) {
        this.dataLen = dataLen;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }
}

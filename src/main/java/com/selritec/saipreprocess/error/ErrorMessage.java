package com.selritec.saipreprocess.error;

/**
 * An error the SDK reports to its ErrorListener: its code (see ErrorCode) and a description.
 */
public class ErrorMessage {
    public final int code;
    public final String message;

    public ErrorMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "(" + code + ") " + message;
    }
}

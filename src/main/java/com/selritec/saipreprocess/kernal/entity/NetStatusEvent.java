/*
 * Mutable holder for a network status code and message, tagged with its own namespace; updateEvent
 * replaces both values together.
 */
package com.selritec.saipreprocess.kernal.entity;

public class NetStatusEvent implements Event {
    private static final String NAMESPACE = "namespace-net_state";

    /**
     * Stays 0 until updateEvent first runs.
     */
    private int netStatus;
    private String message;

    public String getMessage() {
        return message;
    }

    public String getNameSpace() {
        return NAMESPACE;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public void updateEvent(int netStatus, String errorMsg) {
        this.netStatus = netStatus;
        this.message = errorMsg;
    }
}

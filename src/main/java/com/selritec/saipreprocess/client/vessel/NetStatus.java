/*
 * Maps network channel states to int codes and back again. parse is the exact inverse of the
 * constructor values for 0 to 7.
 */
package com.selritec.saipreprocess.client.vessel;

public enum NetStatus {

    SLOW_SPEED(0),
    VERY_SLOW_SPEED(1),
    CONNECTED(2),
    RECONNECTING(3),
    CLOSED(4),
    SHUTDOWN(5),
    IDLE(6),
    RECOVERED(7);

    private int status;

    NetStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public static NetStatus parse(int status) {
        switch (status) {
            case 0:
                return SLOW_SPEED;
            case 1:
                return VERY_SLOW_SPEED;
            case 2:
                return CONNECTED;
            case 3:
                return RECONNECTING;
            case 4:
                return CLOSED;
            case 5:
                return SHUTDOWN;
            case 6:
                return IDLE;
            case 7:
                return RECOVERED;
            default:
                // An unknown code such as 8 or -1 reads as IDLE and raises no error, so a caller
                // cannot tell it from a real IDLE.
                return IDLE;
        }
    }
}

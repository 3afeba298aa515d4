/*
 * Maps voiceprint recognition results to the codes 4 to 6 and back again.
 */
package com.selritec.saipreprocess.client.vessel;

public enum VPRStatus {

    VP_RECOGNITION_SUCCESS(4),
    VP_RECOGNITION_NEED_MORE_DATA(5),
    VP_RECOGNITION_FAILED(6);

    private int state;

    VPRStatus(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public static VPRStatus parse(int state) {
        switch (state) {
            case 4:
                return VP_RECOGNITION_SUCCESS;
            case 5:
                return VP_RECOGNITION_NEED_MORE_DATA;
            case 6:
                return VP_RECOGNITION_FAILED;
            default:
                // Any code other than 4 or 5, such as 0, parses as VP_RECOGNITION_FAILED, the same
                // result as 6.
                return VP_RECOGNITION_FAILED;
        }
    }
}

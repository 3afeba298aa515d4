/*
 * Maps LED display modes to the int codes the native layer takes and back again. parse returns
 * DIMMED for any code outside 0 to 3.
 */
package com.selritec.saipreprocess.client.vessel;

public enum LedMode {

    ALL_BLUE(0),
    DIMMED(1),
    ALL_GREEN(2),
    ALL_RED(3);

    private int mode;

    LedMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public static LedMode parse(int mode) {
        switch (mode) {
            case 0:
                return ALL_BLUE;
            case 1:
                return DIMMED;
            case 2:
                return ALL_GREEN;
            case 3:
                return ALL_RED;
            default:
                // An unknown code such as 7 or -1 is not rejected. It reads as DIMMED.
                return DIMMED;
        }
    }
}

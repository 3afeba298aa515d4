/*
 * Mutable holder for a wakeup's dialog id, its angle and whether that angle was set by the user,
 * mirroring onWakeup's parameters; updateEvent overwrites all three.
 */
package com.selritec.saipreprocess.kernal.entity;

public class WakeupEvent implements Event {
    private static final String NAMESPACE = "namespace-wakeup";

    private String dialogId;
    private float angle;
    /**
     * Filled from the third updateEvent argument, defaults to false and is not part of the
     * toString output.
     */
    private boolean userSet;

    public float getAngle() {
        return angle;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getNameSpace() {
        return NAMESPACE;
    }

    public boolean isUserSet() {
        return userSet;
    }

    @Override
    public String toString() {
        return "WakeupEvent{" +
                "dialogId='" + dialogId + '\'' +
                ", angle=" + angle +
                '}';
    }

    public void updateEvent(String dialogId, float angle,boolean userSet) {
        this.dialogId = dialogId;
        this.angle = angle;
        this.userSet = userSet;
    }
}

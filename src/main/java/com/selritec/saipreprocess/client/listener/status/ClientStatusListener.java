/*
 * Receives init and service-start events, raw oneshot status ints and parsed voiceprint status.
 */
package com.selritec.saipreprocess.client.listener.status;

import com.selritec.saipreprocess.client.vessel.VPRStatus;

public interface ClientStatusListener {
    void onOneshotStatusChanged(int oneshotStatus);

    void onServiceStartSuccess();

    void onSystemInitSuccess();

    void onVPRStatusChanged(VPRStatus vprStatus);
}

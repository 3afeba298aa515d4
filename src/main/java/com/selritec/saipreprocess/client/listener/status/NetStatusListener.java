/*
 * Receives network status, already converted from its int code with NetStatus.parse.
 */
package com.selritec.saipreprocess.client.listener.status;

import com.selritec.saipreprocess.client.vessel.NetStatus;

public interface NetStatusListener {
    void onNetStatusChanged(NetStatus netStatus, String message);
}

/*
 * Receives ErrorMessage reports that SaiClient relays from its native event adapter.
 */
package com.selritec.saipreprocess.client.listener;

import com.selritec.saipreprocess.error.ErrorMessage;

public interface ErrorListener {
    void onError(ErrorMessage message);
}

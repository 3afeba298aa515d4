/*
 * Logs Bluetooth bond-state transitions for a device through the RecognitionService handed in at
 * construction, which is used only for its logMessage call.
 */
package com.branovik.hearbysee;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BondStateReceiver extends BroadcastReceiver {

    final RecognitionService service;

    BondStateReceiver(RecognitionService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A missing extra defaults to 0, so a logged 0 means the broadcast carried no value for
        // that state.
        int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
        int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
        if (device != null) {
            this.service.logMessage("Bond State: " + device.getAddress() + " " + previousState + " -> " + state);
        }
    }
}

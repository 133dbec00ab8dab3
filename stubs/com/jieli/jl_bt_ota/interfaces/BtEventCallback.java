/*
 * Stand-in for the chip vendor's OTA library's connection callback (not served by any registry
 * here). Status: 0 disconnected, 1 connected, 2 connection failed, 3 connecting.
 */
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

public abstract class BtEventCallback {
    public void onConnection(BluetoothDevice device, int status) {
    }
}

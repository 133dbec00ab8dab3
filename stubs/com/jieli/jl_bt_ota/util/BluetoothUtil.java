/*
 * Stand-in for the chip vendor's OTA library's Bluetooth helpers (not served by any registry here).
 */
package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public final class BluetoothUtil {
    private BluetoothUtil() {
    }

    public static String printBtDeviceInfo(Context context, BluetoothDevice device) {
        return device == null ? "null" : device.getName() + " (" + device.getAddress() + ")";
    }
}

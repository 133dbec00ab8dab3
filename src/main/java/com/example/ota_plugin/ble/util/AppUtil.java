package com.example.ota_plugin.ble.util;

import android.bluetooth.BluetoothProfile;

public final class AppUtil {
    private AppUtil() {
    }

    /** A BluetoothProfile state as the OTA library's: 0 disconnected, 1 connected, 3 connecting. */
    public static int changeConnectStatus(int status) {
        if (status == BluetoothProfile.STATE_CONNECTED) {
            return 1;
        }
        return status == BluetoothProfile.STATE_CONNECTING ? 3 : 0;
    }
}

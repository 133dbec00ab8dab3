package com.example.ota_plugin.ble.util;

import com.example.ota_plugin.ble.OtaController;

public final class AppUtil {
    private AppUtil() {
    }

    /** A BluetoothProfile state as the OTA library's: 0 disconnected, 1 connected, 3 connecting. */
    public static int changeConnectStatus(int status) {
        return OtaController.changeConnectStatus(status);
    }
}

package com.example.ota_plugin.ble.util;

public final class CrashHandler {
    /** The log tag of the plugin's upgrade messages. */
    public static final String TAG = "CrashHandler";

    private CrashHandler() {
    }
}

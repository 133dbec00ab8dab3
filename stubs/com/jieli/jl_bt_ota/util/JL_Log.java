/*
 * Stand-in for the chip vendor's OTA library's log (not served by any registry here): it writes
 * to Android's log.
 */
package com.jieli.jl_bt_ota.util;

import android.util.Log;

public final class JL_Log {
    private JL_Log() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}

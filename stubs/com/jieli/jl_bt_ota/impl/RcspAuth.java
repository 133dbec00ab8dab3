/*
 * Stand-in for the chip vendor's OTA library (not served by any registry here). The stand-in
 * holds no authentication protocol; it only keeps the timeout it is given.
 */
package com.jieli.jl_bt_ota.impl;

public final class RcspAuth {
    private static long authTimeout;

    private RcspAuth() {
    }

    public static void setAuthTimeout(long timeoutMs) {
        authTimeout = timeoutMs;
    }
}

/*
 * Stand-in for the chip vendor's OTA library's hex helper (not served by any registry here).
 */
package com.jieli.jl_bt_ota.util;

public final class CHexConver {
    private CHexConver() {
    }

    /** The bytes as upper-case hex pairs, separated by spaces. */
    public static String byte2HexStr(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            hex.append(i == 0 ? "" : " ").append(String.format("%02X", data[i]));
        }
        return hex.toString();
    }
}

/*
 * Holds the RSSI, raw advertisement bytes and connectability of one scan result; the array is
 * stored and returned as given, and it is null when the result had no scan record.
 */
package com.example.ota_plugin.ble.model;

/**
 * What a scan result says of a device.
 */
public class BleScanInfo {
    private final int rssi;
    private final byte[] rawData;
    private final boolean connectable;

    public BleScanInfo(int rssi, byte[] rawData, boolean connectable) {
        this.rssi = rssi;
        this.rawData = rawData;
        this.connectable = connectable;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public boolean isConnectable() {
        return connectable;
    }
}

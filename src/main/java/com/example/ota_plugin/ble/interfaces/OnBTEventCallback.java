package com.example.ota_plugin.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Connection, data and MTU events as BTEventCbHelper hands them on. Every method does nothing by
 * default.
 */
public class OnBTEventCallback {
    public void onDeviceConnection(BluetoothDevice device, int way, int status) {
    }

    public void onReceiveData(BluetoothDevice device, int way, UUID uuid, byte[] data) {
    }

    public void onBleMtuChange(BluetoothDevice device, int mtu, int status) {
    }
}

package com.example.ota_plugin.ble.interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Told once whether all of the data given to BleManager.writeDataByBleAsync was written.
 */
public interface OnWriteDataCallback {
    void onBleResult(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean result, byte[] data);
}

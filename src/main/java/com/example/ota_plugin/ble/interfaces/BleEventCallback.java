package com.example.ota_plugin.ble.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import com.example.ota_plugin.ble.model.BleScanInfo;

import java.util.List;
import java.util.UUID;

/**
 * BleManager's events. Every method does nothing by default, so users override only what they need.
 */
public class BleEventCallback {
    public void onAdapterChange(boolean bEnabled) {
    }

    public void onDiscoveryBleChange(boolean onDiscovery) {
    }

    public void onDiscoveryBle(BluetoothDevice device, BleScanInfo bleScanInfo) {
    }

    /** status is a raw BluetoothProfile connection state. */
    public void onBleConnection(BluetoothDevice device, int status) {
    }

    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> gattServices) {
    }

    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, int status) {
    }

    /** block is the largest number of bytes one write carries: the MTU less 3. */
    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
    }

    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
    }

    public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, int status) {
    }

    public void onConnectionUpdated(BluetoothDevice device, int interval, int latency, int timeout, int status) {
    }
}

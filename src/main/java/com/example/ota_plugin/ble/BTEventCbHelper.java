/*
 * Relays BleManager events to its own listeners in a second form. Connection states pass through
 * unchanged with way 0, notifications lose their service UUID, and data block sizes get the 3 ATT
 * header bytes added back, so listeners see an MTU. It hooks into the BleManager singleton when
 * the first callback registers and unhooks when the last one leaves, so the shared manager holds
 * this helper only while someone listens.
 */
package com.example.ota_plugin.ble;

import android.bluetooth.BluetoothDevice;

import com.example.ota_plugin.ble.interfaces.BleEventCallback;
import com.example.ota_plugin.ble.interfaces.OnBTEventCallback;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands BleManager's connection, data and MTU events to the OnBTEventCallbacks registered here.
 * It listens to BleManager only while it has callbacks.
 */
public class BTEventCbHelper {
    /** The link that the events come over: BLE. */
    private static final int WAY_BLE = 0;

    /**
     * Copy-on-write, so each dispatch loop walks a snapshot and a callback may register or
     * unregister from inside an event.
     */
    private final List<OnBTEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private final BleEventCallback bleEventCallback = new BleEventCallback() {
        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            for (OnBTEventCallback callback : callbacks) {
                callback.onDeviceConnection(device, WAY_BLE, status);
            }
        }

        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            for (OnBTEventCallback callback : callbacks) {
                callback.onReceiveData(device, WAY_BLE, characteristicUuid, value);
            }
        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
            for (OnBTEventCallback callback : callbacks) {
                // A block of 506 is reported as 509, and the default 20 as 23.
                callback.onBleMtuChange(device, block + BleManager.ATT_HEADER, status);
            }
        }
    };

    public void registerCallback(OnBTEventCallback callback) {
        if (callbacks.isEmpty()) {
            BleManager.getInstance().registerBleEventCallback(bleEventCallback);
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(OnBTEventCallback callback) {
        callbacks.remove(callback);
        if (callbacks.isEmpty()) {
            BleManager.getInstance().unregisterBleEventCallback(bleEventCallback);
        }
    }
}

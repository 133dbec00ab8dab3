/*
 * Finds a bike with an LE scan that stops itself after a timeout, then connects to the first
 * result whose name equals the target. Connecting runs in steps, each started from the callback of
 * the one before: connectGatt, service discovery once connected, then a write to the notify
 * characteristic's configuration descriptor. Only when that write succeeds is the device recorded
 * as connected and STATE_CONNECTED reported. A failure after the gatt opens goes through
 * closeGatt, which clears the connection state, fails queued writes and reports
 * STATE_DISCONNECTED. Writes wait first-in, first-out and go out one acknowledged piece at a time.
 */
package com.example.ota_plugin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.ota_plugin.ble.interfaces.BleEventCallback;
import com.example.ota_plugin.ble.interfaces.OnWriteDataCallback;
import com.example.ota_plugin.ble.model.BleScanInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide BLE manager: a timed LE scan, one GATT connection with notifications on the bike's
 * notify characteristic, and a write queue. GATT callbacks are handled on the main looper, where
 * all of its state lives.
 */
public class BleManager {
    public static final UUID BLE_UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_UUID_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_UUID_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it turns notifications on at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** ATT header bytes that an MTU spends beside the data block. */
    static final int ATT_HEADER = 3;
    /**
     * The default ATT MTU of 23 less the 3 header bytes.
     */
    private static final int DEFAULT_BLOCK_SIZE = 20;

    private static BleManager instance;

    private final Context context = OtaController.getInstance().getContext();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BleEventCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Every device seen since the last clear, in order of first sighting and without repeats;
     * starting a new scan does not empty it.
     */
    private final List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    /**
     * The head is the only task being written; the others wait untouched until it finishes.
     */
    private final Queue<WriteTask> writeQueue = new ArrayDeque<>();
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending timeout.
     */
    private final Runnable stopScanTask = this::stopLeScan;
    private String targetDeviceName;
    private boolean scanning;
    /**
     * Set from connectGatt until closeGatt; while it is set, connectBleDevice refuses another
     * connection.
     */
    private BluetoothGatt bluetoothGatt;
    /** Set once notifications are enabled on the connected device. */
    private BluetoothDevice connectedDevice;
    private int blockSize = DEFAULT_BLOCK_SIZE;

    private BleManager() {
    }

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void registerBleEventCallback(BleEventCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterBleEventCallback(BleEventCallback callback) {
        callbacks.remove(callback);
    }

    /** The device of this name is connected to as soon as a scan finds it. */
    public void setTargetDeviceName(String name) {
        targetDeviceName = name;
    }

    /** The LE scanner, or null when Bluetooth is off or missing. */
    private BluetoothLeScanner getLeScanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    /** Scans for timeoutMs; false when Bluetooth is off or missing. */
    public boolean startLeScan(long timeoutMs) {
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner == null) {
            return false;
        }
        // Each call restarts the timer from now: a 15 s scan called again after 5 s ends 15 s
        // later, at 20 s.
        handler.removeCallbacks(stopScanTask);
        handler.postDelayed(stopScanTask, timeoutMs);
        // Only a call that finds no scan running starts the scanner and reports true to listeners;
        // later calls just move the timeout.
        if (!scanning) {
            scanning = true;
            for (BleEventCallback callback : callbacks) {
                callback.onDiscoveryBleChange(true);
            }
            scanner.startScan(scanCallback);
        }
        return true;
    }

    public void stopLeScan() {
        handler.removeCallbacks(stopScanTask);
        if (!scanning) {
            return;
        }
        scanning = false;
        // The scanner is looked up again. If Bluetooth was turned off meanwhile, stopScan is
        // skipped, but scanning is still cleared and listeners still hear false.
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        for (BleEventCallback callback : callbacks) {
            callback.onDiscoveryBleChange(false);
        }
    }

    public boolean isBleScanning() {
        return scanning;
    }

    public List<BluetoothDevice> getMDevice() {
        return new ArrayList<>(discoveredDevices);
    }

    public void clearMDiscoverDevices() {
        discoveredDevices.clear();
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // BluetoothDevice equality goes by address, so a device that advertises many times is
            // listed once, though listeners hear every result.
            if (!discoveredDevices.contains(device)) {
                discoveredDevices.add(device);
            }
            ScanRecord record = result.getScanRecord();
            BleScanInfo info = new BleScanInfo(result.getRssi(), record == null ? null : record.getBytes(),
                    result.isConnectable());
            for (BleEventCallback callback : callbacks) {
                callback.onDiscoveryBle(device, info);
            }
            // getName may be null, and calling equals on the target name keeps that from throwing.
            // A match found while a connection is open is refused by connectBleDevice, so repeated
            // results open only one connection.
            if (targetDeviceName != null && targetDeviceName.equals(device.getName())) {
                connectBleDevice(device);
            }
        }
    };

    /** Starts a GATT connection over LE; false when one is already open or it can't start. */
    public boolean connectBleDevice(BluetoothDevice device) {
        // One connection at a time: a gatt that is still connecting, connected or waiting for
        // notifications counts as open.
        if (device == null || bluetoothGatt != null) {
            return false;
        }
        bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (bluetoothGatt == null) {
            return false;
        }
        // Listeners hear CONNECTING here; CONNECTED comes only after notifications are enabled, in
        // onDescriptorWrite.
        notifyConnection(device, BluetoothProfile.STATE_CONNECTING);
        return true;
    }

    public void disconnectBleDevice(BluetoothDevice device) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null && gatt.getDevice().equals(device)) {
            gatt.disconnect();
            // The gatt is closed at once rather than after the disconnect callback; a later
            // callback for it finds it no longer current, and closeGatt does nothing.
            closeGatt(gatt);
        }
    }

    private void closeGatt(BluetoothGatt gatt) {
        // Only the current gatt is closed, so a stale or already closed one is ignored and each
        // connection reports DISCONNECTED once.
        if (gatt != bluetoothGatt) {
            return;
        }
        gatt.close();
        bluetoothGatt = null;
        connectedDevice = null;
        blockSize = DEFAULT_BLOCK_SIZE;
        // With no connection, each queued write fails in turn.
        writeNextPiece();
        // State is cleared and queued writes have failed before listeners hear of the disconnect,
        // so a listener that reconnects from this event meets no leftover connection.
        notifyConnection(gatt.getDevice(), BluetoothProfile.STATE_DISCONNECTED);
    }

    private void notifyConnection(BluetoothDevice device, int state) {
        for (BleEventCallback callback : callbacks) {
            callback.onBleConnection(device, state);
        }
    }

    /**
     * Returns false if the service, its notify characteristic or the configuration descriptor is
     * missing. The && chain skips the descriptor write when local delivery cannot be turned on,
     * and the outcome of the write arrives later in onDescriptorWrite.
     */
    private boolean enableNotification(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BLE_UUID_SERVICE);
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(BLE_UUID_NOTIFICATION);
        BluetoothGattDescriptor descriptor =
                characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        return descriptor != null && gatt.setCharacteristicNotification(characteristic, true)
                && gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                == BluetoothStatusCodes.SUCCESS;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Each callback is reposted to the main looper, so every field here is read and
            // written on that one thread.
            handler.post(() -> {
                // A failing status closes the connection, whatever newState says.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt(gatt);
                } else if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) {
                    disconnectBleDevice(gatt.getDevice());
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                for (BleEventCallback callback : callbacks) {
                    callback.onBleServiceDiscovery(gatt.getDevice(), status, gatt.getServices());
                }
                if (status != BluetoothGatt.GATT_SUCCESS || !enableNotification(gatt)) {
                    disconnectBleDevice(gatt.getDevice());
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                for (BleEventCallback callback : callbacks) {
                    callback.onBleNotificationStatus(gatt.getDevice(), characteristic.getService().getUuid(),
                            characteristic.getUuid(), status);
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectBleDevice(gatt.getDevice());
                } else if (gatt == bluetoothGatt) {
                    // Only from here on do writes, getConnectedBtDevice and getConnectedBtGatt see
                    // a connection.
                    connectedDevice = gatt.getDevice();
                    notifyConnection(connectedDevice, BluetoothProfile.STATE_CONNECTED);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // An MTU of 509 gives pieces of 506 bytes. On failure the previous size stays,
                    // and that size is what listeners get. A task being written takes the new size
                    // from its next piece on, since each piece reads blockSize afresh.
                    blockSize = mtu - ATT_HEADER;
                }
                for (BleEventCallback callback : callbacks) {
                    callback.onBleDataBlockChanged(gatt.getDevice(), blockSize, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            handler.post(() -> {
                for (BleEventCallback callback : callbacks) {
                    callback.onBleDataNotification(gatt.getDevice(), characteristic.getService().getUuid(),
                            characteristic.getUuid(), value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The outcome is applied to the head of the queue, the only task with a piece in
            // flight.
            handler.post(() -> onPieceWritten(status));
        }
    };

    /**
     * Queues data for a characteristic. It goes out in pieces of at most the block size, each after
     * the previous one is acknowledged; the callback is told once whether all of it was written.
     */
    public void writeDataByBleAsync(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data,
                                    OnWriteDataCallback callback) {
        // The queue is empty only when no piece is in flight, so only then does writing start
        // here; otherwise the task waits for the ones ahead of it.
        boolean idle = writeQueue.isEmpty();
        writeQueue.add(new WriteTask(device, serviceUuid, characteristicUuid, data, callback));
        if (idle) {
            writeNextPiece();
        }
    }

    private void writeNextPiece() {
        WriteTask task = writeQueue.peek();
        if (task == null) {
            return;
        }
        // The service is looked up only when notifications are enabled on the task's own device;
        // otherwise the write fails at once.
        BluetoothGattService service = connectedDevice != null && connectedDevice.equals(task.device)
                ? bluetoothGatt.getService(task.serviceUuid) : null;
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(task.characteristicUuid);
        // Takes bytes from offset up to the block size, clipped at the end: 3000 bytes at 506 go
        // as five pieces of 506 and one of 470. Empty data gives one empty piece.
        task.piece = Arrays.copyOfRange(task.data, task.offset, Math.min(task.offset + blockSize, task.data.length));
        // WRITE_TYPE_DEFAULT asks for a response, and onCharacteristicWrite for that response
        // paces the next piece.
        if (characteristic == null || bluetoothGatt.writeCharacteristic(characteristic, task.piece,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) {
            // A write that cannot start ends the task with false; finishWrite then tries the next
            // task.
            finishWrite(false);
        }
    }

    private void onPieceWritten(int status) {
        WriteTask task = writeQueue.peek();
        if (task == null) {
            return;
        }
        for (BleEventCallback callback : callbacks) {
            callback.onBleWriteStatus(task.device, task.serviceUuid, task.characteristicUuid, task.piece, status);
        }
        task.offset += task.piece.length;
        // A failed piece ends the task with false. The sixth piece of 3000 bytes at 506 brings the
        // offset to 3000 and ends the task with true. For empty data the offset stays 0, equal to
        // the length, so the task succeeds after its one empty piece.
        if (status != BluetoothGatt.GATT_SUCCESS || task.offset == task.data.length) {
            finishWrite(status == BluetoothGatt.GATT_SUCCESS);
        } else {
            writeNextPiece();
        }
    }

    private void finishWrite(boolean result) {
        WriteTask task = writeQueue.poll();
        task.callback.onBleResult(task.device, task.serviceUuid, task.characteristicUuid, result, task.data);
        writeNextPiece();
    }

    public BluetoothDevice getConnectedBtDevice() {
        return connectedDevice;
    }

    public List<BluetoothDevice> getConnectedDeviceList() {
        return connectedDevice == null ? Collections.emptyList() : Collections.singletonList(connectedDevice);
    }

    public BluetoothGatt getConnectedBtGatt(BluetoothDevice device) {
        // Null for any device but the one recorded in onDescriptorWrite, even while a gatt is
        // still connecting.
        return device != null && device.equals(connectedDevice) ? bluetoothGatt : null;
    }

    /** The data block size: the MTU less 3, or 20 before any MTU change. */
    public int getBleMtu(BluetoothDevice device) {
        return blockSize;
    }

    /**
     * One queued write and its progress: offset counts the bytes already acknowledged, and piece
     * holds the bytes of the write in flight.
     */
    private static final class WriteTask {
        final BluetoothDevice device;
        final UUID serviceUuid;
        final UUID characteristicUuid;
        final byte[] data;
        final OnWriteDataCallback callback;
        int offset;
        byte[] piece;

        WriteTask(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data,
                  OnWriteDataCallback callback) {
            this.device = device;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.data = data;
            this.callback = callback;
        }
    }
}

/*
 * Stand-in for the chip vendor's OTA library (com.jieli.jl_bt_ota, not served by any registry
 * here). It holds no device protocol: it keeps the connection state, sizes its packets by the MTU
 * and sends the firmware file to the device in order, one packet per main-looper message. The
 * subclass gives the connection, the GATT and the writes.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BluetoothOTAManager {
    /** Connection states: 0 disconnected, 1 connected, 2 connection failed, 3 connecting. */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_CONNECTING = 3;
    private static final int ERR_REMOTE_NOT_CONNECTED = 4114;
    private static final int ERR_SEND_DATA = 12290;
    private static final int ERR_OTA_IN_PROGRESS = 16392;
    private static final int ERR_FILE_NOT_FOUND = 20484;
    private static final int ERR_IO = 20486;
    /** ATT header bytes that an MTU spends beside the payload. */
    private static final int ATT_HEADER = 3;
    private static final int DEFAULT_PACKET_SIZE = 20;

    protected final String TAG = getClass().getSimpleName();
    protected final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BtEventCallback> btEventCallbacks = new CopyOnWriteArrayList<>();
    private final Runnable sendTask = this::sendNextPacket;
    private BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private int connectionState = STATE_DISCONNECTED;
    private TargetInfoResponse deviceInfo;
    private int packetSize = DEFAULT_PACKET_SIZE;
    /** Set while an upgrade runs. */
    private IUpgradeCallback upgradeCallback;
    private byte[] firmware;
    private int offset;

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure option) {
        this.option = option;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        if (!btEventCallbacks.contains(callback)) {
            btEventCallbacks.add(callback);
        }
    }

    public boolean isOTA() {
        return upgradeCallback != null;
    }

    public TargetInfoResponse getDeviceInfo() {
        return deviceInfo;
    }

    /** The stand-in never scans on its own, so there is no scan to stop. */
    public boolean stopDeviceScan() {
        return false;
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        if (status == connectionState) {
            return;
        }
        connectionState = status;
        if (status == STATE_CONNECTED) {
            deviceInfo = new TargetInfoResponse();
            BluetoothGatt gatt = getConnectedBluetoothGatt();
            if (option.isNeedChangeMtu() && gatt != null) {
                gatt.requestMtu(option.getMtu());
            }
        } else if (status != STATE_CONNECTING) {
            deviceInfo = null;
            packetSize = DEFAULT_PACKET_SIZE;
            if (isOTA()) {
                fail(ERR_REMOTE_NOT_CONNECTED, "remote device not connected");
            }
        }
        for (BtEventCallback callback : btEventCallbacks) {
            callback.onConnection(device, status);
        }
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            packetSize = mtu - ATT_HEADER;
        }
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        JL_Log.d(TAG, "device data: " + (data == null ? 0 : data.length) + " bytes (no device protocol held)");
    }

    /** The stand-in asks no device, so it never finds a forced update (code 0, sub-code 0). */
    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        if (connectionState != STATE_CONNECTED) {
            callback.onError(new BaseError(ERR_REMOTE_NOT_CONNECTED, 0, "remote device not connected"));
        } else {
            callback.onError(new BaseError(0, 0, "no mandatory update"));
        }
    }

    public void startOTA(IUpgradeCallback callback) {
        if (isOTA()) {
            callback.onError(new BaseError(ERR_OTA_IN_PROGRESS, 0, "OTA already running"));
            return;
        }
        if (connectionState != STATE_CONNECTED || getConnectedDevice() == null) {
            callback.onError(new BaseError(ERR_REMOTE_NOT_CONNECTED, 0, "remote device not connected"));
            return;
        }
        String path = option.getFirmwareFilePath();
        if (path == null || !new File(path).isFile()) {
            callback.onError(new BaseError(ERR_FILE_NOT_FOUND, 0, "firmware file not found: " + path));
            return;
        }
        try {
            firmware = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            callback.onError(new BaseError(ERR_IO, 0, e.toString()));
            return;
        }
        offset = 0;
        upgradeCallback = callback;
        callback.onStartOTA();
        handler.post(sendTask);
    }

    private void sendNextPacket() {
        IUpgradeCallback callback = upgradeCallback;
        if (callback == null) {
            return;
        }
        int end = Math.min(offset + packetSize, firmware.length);
        if (!sendDataToDevice(getConnectedDevice(), Arrays.copyOfRange(firmware, offset, end))) {
            fail(ERR_SEND_DATA, "send data failed");
            return;
        }
        offset = end;
        callback.onProgress(1, offset * 100f / firmware.length);
        if (offset < firmware.length) {
            handler.post(sendTask);
        } else {
            upgradeCallback = null;
            callback.onStopOTA();
        }
    }

    private void fail(int code, String message) {
        handler.removeCallbacks(sendTask);
        IUpgradeCallback callback = upgradeCallback;
        upgradeCallback = null;
        callback.onError(new BaseError(code, 0, message));
    }

    public void cancelOTA() {
        IUpgradeCallback callback = upgradeCallback;
        if (callback != null) {
            handler.removeCallbacks(sendTask);
            upgradeCallback = null;
            callback.onCancelOTA();
        }
    }

    public void release() {
        cancelOTA();
        btEventCallbacks.clear();
    }
}

/*
 * Adapts the OTA library's BluetoothOTAManager to the app's BleManager. The library's transport
 * calls (connected device, GATT, connect, disconnect and send) are answered by BleManager.
 * Connection, received-data and MTU events relayed by BTEventCbHelper are fed back into the base
 * class. The constructor sets the upgrade options and starts listening for events. When a device
 * is already connected, it also replays that device's connection and MTU, so an upgrade can start
 * without reconnecting. release() stops the event relay after releasing the base class.
 */
package com.example.ota_plugin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.example.ota_plugin.ble.interfaces.OnBTEventCallback;
import com.example.ota_plugin.ble.util.AppUtil;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.impl.RcspAuth;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.UUID;

public class OTAManager extends BluetoothOTAManager {
    /**
     * Each handler first calls the callback's own base method, then logs, then forwards the event
     * into this manager's base class.
     */
    private OnBTEventCallback btEventCallback = new OnBTEventCallback() {
        @Override
        public void onDeviceConnection(BluetoothDevice device, int way, int status) {
            super.onDeviceConnection(device, way, status);
            // The raw status is converted by AppUtil before the base class sees it, and both
            // values are logged so the mapping can be checked.
            int status_new = AppUtil.changeConnectStatus(status);
            JL_Log.i(TAG, "onConnection >>> " +
                    "device : " + printDeviceInfo(device) +
                    ", way = " + way + ", status :" + status + ", change status : " + status_new);
            onBtDeviceConnection(device, status_new);
        }

        @Override
        public void onReceiveData(BluetoothDevice device, int way, UUID uuid, byte[] data) {
            super.onReceiveData(device, way, uuid, data);
            JL_Log.d(TAG, "onReceiveData >>> " + printDeviceInfo(device) +
                    ", way = " + way + ",\nuuid = " + uuid +
                    ", data :" + CHexConver.byte2HexStr(data));
            onReceiveDeviceData(device, data);
        }

        @Override
        public void onBleMtuChange(BluetoothDevice device, int mtu, int status) {
            super.onBleMtuChange(device, mtu, status);
            JL_Log.d(TAG, "onBleMtuChange >> mtu:" + mtu);
            // The GATT is looked up for whichever device BleManager reports as connected, not for
            // the event's device argument, and mtu is passed on unchanged.
            onMtuChanged(bleManager.getConnectedBtGatt(bleManager.getConnectedBtDevice()), mtu, status);
        }
    };
    private BTEventCbHelper btEventCbHelper = new BTEventCbHelper();
    private BleManager bleManager = BleManager.getInstance();

    public OTAManager(Context mContext) {
        super(mContext);
        // The options are applied with configure() before the event callback is registered or any
        // connection is replayed, so the base class holds them by the time it hears of a device;
        // 10*1000 below gives a 10 000 ms timeout.
        BluetoothOTAConfigure bluetoothOption = new BluetoothOTAConfigure();

        // 优先选择的升级方式
        bluetoothOption.setPriority(0);
        // 是否使用回连
        bluetoothOption.setUseReconnect(false);
        // 是否使用认证设备
        bluetoothOption.setUseAuthDevice(true);
        // 设置超时
        bluetoothOption.setTimeoutMs(10*1000);
        bluetoothOption.setMtu(509);
        bluetoothOption.setNeedChangeMtu(true);
        bluetoothOption.setUseJLServer(false);


        configure(bluetoothOption);
        // Device authentication is switched on above, so its timeout is set here as well: 10 *
        // 1000L = 10 000 ms, the same as the general timeout.
        RcspAuth.setAuthTimeout(10 * 1000L);
        btEventCbHelper.registerCallback(btEventCallback);
        if (bleManager.getConnectedBtDevice() != null) {
            // 1：已连接
            onBtDeviceConnection(bleManager.getConnectedBtDevice(), 1);
            // The stored MTU is reported plus the 3 header bytes, so 20 becomes 23.
            onMtuChanged(bleManager.getConnectedBtGatt(bleManager.getConnectedBtDevice())
                    ,bleManager.getBleMtu(bleManager.getConnectedBtDevice())+BleManager.ATT_HEADER
                    ,BluetoothGatt.GATT_SUCCESS);
        }

    }



    public void setReconnectAddr(String addr){
    };

    @Override
    public BluetoothDevice getConnectedDevice(){
        return bleManager.getConnectedBtDevice();
    };
    @Override
    public BluetoothGatt getConnectedBluetoothGatt(){
        return bleManager.getConnectedBtGatt(bleManager.getConnectedBtDevice());
    };

    @Override
    public void connectBluetoothDevice(BluetoothDevice connectedDevice) {
        // A false return means the connection could not even be started, so failure is reported at
        // once; on true the outcome arrives later through the connection event.
        if (!bleManager.connectBleDevice(connectedDevice)) {
            // 2：连接失败
            onBtDeviceConnection(connectedDevice, 2);
        }
    }

    @Override
    public void disconnectBluetoothDevice(BluetoothDevice device) {
        bleManager.disconnectBleDevice(device);
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice bluetoothDevice, byte[] data) {
        JL_Log.d(TAG, "sendDataToDevice : device = " + printDeviceInfo(bluetoothDevice) + "\ndata = [" + CHexConver.byte2HexStr(data) + "]");
        // The write is asynchronous and its status is only logged in the lambda, so the true
        // returned below means the write was submitted, not that it completed.
        bleManager.writeDataByBleAsync(
                bluetoothDevice,
                BleManager.BLE_UUID_SERVICE,
                BleManager.BLE_UUID_WRITE, data, ((device, serviceUuid, characteristicUuid, status, value) -> {
                    JL_Log.i(TAG, "-writeDataByBleAsync- device:" + printDeviceInfo(device) + ", result = " + status + ",\ndata:[" + CHexConver.byte2HexStr(value) + "]");
                })
        );
        return true;
    }

    @Override
    public void release() {
        super.release();
        // After this the relay no longer forwards Bluetooth events to this manager.
        btEventCbHelper.unregisterCallback(btEventCallback);
    }

    private String printDeviceInfo(BluetoothDevice device) {
        return BluetoothUtil.printBtDeviceInfo(context, device);
    }
}

/*
 * Drives a firmware upgrade for a Flutter plugin through one shared controller. It wires
 * BleManager's scan, connect and notification events into an OTAManager, and turns the OTA
 * library's upgrade callbacks into status maps (name, progress, state) sent through
 * EventChannelPlugin. After initAutoUpdate, a connected device triggers onUpgrade, which checks
 * the stored firmware path and calls startOTA with upgradeCallback. The isFinish flag is shared by
 * the upgrade callback, finishCallback and the disconnect handler, so success is reported once and
 * late progress or disconnects after completion are ignored. init or initAutoUpdate must run
 * before the scan, connect and upgrade methods, since those use bleManager and otaManager.
 */
package com.example.ota_plugin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.ota_plugin.EventChannelPlugin;
import com.example.ota_plugin.ble.interfaces.BleEventCallback;
import com.example.ota_plugin.ble.model.BleScanInfo;
import com.example.ota_plugin.ble.util.CrashHandler;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class OtaController {
    private Context mContext;
    public MethodChannel channel;

    private BleManager bleManager;
    private OTAManager otaManager;  //OTA的功能操作都是通过这个类处理


    /**
     * Single shared instance created eagerly at class load; the private constructor below keeps
     * other code from making a second one.
     */
    private static final OtaController instance = new OtaController();
    private OtaController() { }
    public static OtaController getInstance() {
        return instance;
    }


    public void setContext(Context context) {
        this.mContext = context;
    }
    public Context getContext() {
        return mContext;
    }
    private BluetoothDevice scannedDevice;


    // state：0 进行中，1 成功，-1 失败
    public void postStatusChange(String txt, double progress, int state) {
        // Each event is a map with the keys name, progress and state; for example, a verifying
        // report at rate 42 becomes {name: verify message, progress: 0.42, state: 0}.
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("name", txt);
        eventData.put("progress", progress);
        eventData.put("state",state);
        EventChannelPlugin.send(eventData);
    }

    private boolean isAuto = false;
    /**
     * True whenever no upgrade is running. It starts true, is cleared by onStartOTA and is set
     * again by finishCallback. onProgress, onStopOTA and the disconnect handler all read it.
     */
    private boolean isFinish = true;
    private void finishCallback(){
        // The flag is set before posting, so any progress arriving afterwards, and the later
        // onStopOTA, see the upgrade as done and report nothing more.
        isFinish = true;
        postStatusChange("升级成功",1,1);
    };

    private IUpgradeCallback upgradeCallback = new IUpgradeCallback() {
        @Override
        public void onStartOTA() {
            // Cleared directly on the library's calling thread rather than inside the posted
            // runnable, so progress callbacks that come right after are accepted even before the
            // start event is posted.
            isFinish = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postStatusChange("开始升级",0,0);
                }
            });


        }


        @Override
        public void onNeedReconnect(String s, boolean reconnect) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postStatusChange("重连设备中",0,0);
                }
            });
        }

        @Override
        public void onProgress(int type, float rate) {
            //上次升级完成 回调如果过来的话 什么都不做
            if (isFinish) return;
            String message = "";
            if (type == 1) {
                message = "升级中";
            } else if (type == 0) {
                message = "校验中";
            }
            // rate is divided by 100 to give the fraction sent to Flutter, so rate 42 gives 0.42.
            // A type other than 0 or 1 is still reported, with an empty name.
            float progress = rate / 100;
            //如果升级到100了 回调升级成功
            if (type == 1 && progress==1){
                finishCallback();
                return;
            }  

            // Unlike the other callbacks, progress is sent on the calling thread, not through the
            // main Handler; any exception from sending is caught and logged so it does not
            // propagate into the OTA library.
            try{
                postStatusChange(message,progress,0);
            }catch(Exception e){
                Log.i(CrashHandler.TAG, "报错了报错了报错了报错了 " + e);
            }

        }

        @Override
        public void onStopOTA() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Success is reported here unless 100 % has already reported it.
                    if (!isFinish) finishCallback();
                }
            });
        }

        @Override
        public void onCancelOTA() {
            // cancelOTA() 取消升级时,会回调到这里
            System.out.println(">>> cancelOTA 方法被调用");
            // Cancellation is posted with state 0, not -1; cancelUpgrade sends its own state -1
            // event separately.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postStatusChange("取消OTA升级",0, 0);
                }
            });
        }

        @Override
        public void onError(BaseError baseError) {
            System.out.println("___ ota onError:"+ baseError.getMessage());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() { //错误码转文字提示 统一在这处理
                    String message= "";
                    // Each listed error code selects a fixed user-facing message, and any other
                    // code gets the generic unknown-error text; every case is then posted as a
                    // failure with progress 0.
                    switch (baseError.getCode()) {
                        case 4097:
                            message="参数错误"; break;
                        case 4114:
                            message="远端设备未连接"; break;
                        case 12290:
                            message="发送数据失败"; break;
                        case 20481:
                            message="认证设备失败"; break;
                        case 12292:
                            message="数据格式异常"; break;
                        case 12293:
                            message="解包异常"; break;
                        case 12295:
                            message="发送数据超时"; break;
                        case 12296:
                            message="回复失败状态"; break;
                        case 12298:
                            message="设备回复错误结果"; break;
                        case 12299:
                            message="等待命令超时"; break;
                        case 16385:
                            message="OTA升级失败"; break;
                        case 16386:
                            message="设备低电压"; break;
                        case 16387:
                            message="升级文件错误"; break;
                        case 16388:
                            message="读取偏移量失败"; break;
                        case 16389:
                            message="数据校验失败"; break;
                        case 16390:
                            message="加密key不匹配"; break;
                        case 16391:
                            message="升级类型出错"; break;
                        case 16392:
                            message="升级程序正在进行"; break;
                        case 16393:
                            message="升级过程中出现长度错误"; break;
                        case 16394:
                            message="flash读写错误"; break;
                        case 16395:
                            message="命令超时"; break;
                        case 16396:
                            message="升级文件的固件版本一致"; break;
                        case 16397:
                            message="TWS未连接"; break;
                        case 16398:
                            message="耳机未在充电仓"; break;
                        case 16399:
                            message="相同文件"; break;
                        case 16400:
                            message="未知升级错误"; break;
                        case 16401:
                            message="回连设备超时"; break;
                        case 16402:
                            message="回连设备失败"; break;
                        case 20484:
                            message="未找到升级文件"; break;
                        case 20485:
                            message="未找到升级数据"; break;
                        case 20486:
                            message="IO异常"; break;
                        default :
                            message="OTA未知错误";
                    }
                    postStatusChange(message,0,-1);
                }
            });
        }
    };

    /**
     * Manual mode: registers the BLE event relay and creates a fresh OTAManager, but registers no
     * connection listener and stores no firmware path. onUpgrade therefore stops at its null-path
     * check unless filePath was set earlier.
     */
    public boolean init(Context mContext, MethodChannel channel) {
        this.mContext = mContext;
        requestPermission();
        this.channel = channel;
        bleManager = BleManager.getInstance();
        // The relay is registered before otaManager is created; its handlers call otaManager, so
        // they rely on the next line having run.
        bleManager.registerBleEventCallback(bleEventCallback);
        otaManager = new OTAManager(mContext);
        return true;
    }

    /**
     * Auto mode: besides the setup done in init, it names the target device for BleManager and
     * starts the upgrade as soon as the OTA manager reports a connection. It also remembers the
     * firmware path; any exception during setup makes it return false instead of throwing.
     */
    public boolean initAutoUpdate(Context mContext, MethodChannel channel,String firmwareFilePath,String targetDeviceName){
        try{
            this.mContext = mContext;
            requestPermission();

            this.channel = channel;
            bleManager = BleManager.getInstance();
            bleManager.registerBleEventCallback(bleEventCallback);
            bleManager.setTargetDeviceName(targetDeviceName);
            otaManager = new OTAManager(mContext);
            otaManager.registerBluetoothCallback(new BtEventCallback() {
                @Override
                public void onConnection(BluetoothDevice device, int status) {
                    // status 1 连接成功 0 连接断开
                    System.out.println("OTA检查status" + status);
                    if (status == 1) { //连接成功
                        // A connection reported while an upgrade is already running is ignored, so
                        // no second startOTA is issued.
                        if (otaManager.isOTA()){
                            return;
                        };

                        // The query result is only logged.
                        otaManager.queryMandatoryUpdate(new IActionCallback<TargetInfoResponse>() {
                            @Override
                            public void onSuccess(TargetInfoResponse message) {
                                System.out.println("连接后OTA成功" + message);
                            }

                            @Override
                            public void onError(BaseError e) {
                                System.out.println("连接后OTA检查错误" + e.getCode());
                                // Code 0 with sub-code 0 is handled as no real error: the device
                                // info the manager already holds is read just to log its version.
                                if (e.getCode()==0&&e.getSubCode()==0){
                                    TargetInfoResponse targetInfoResponse = otaManager.getDeviceInfo();
                                    System.out.println("设备版本号" + targetInfoResponse.getVersionCode());
                                }
                            }
                        });
                        // onUpgrade runs right after the query is sent, without waiting for the
                        // query's result.
                        onUpgrade();
                        return;
                    } else if (status == 0) { //断开连接
                        // No failure is reported while the library is still in an upgrade, or when
                        // no upgrade is running (isFinish true).
                        if (otaManager.isOTA() || isFinish) return;
                        // After 500 ms, isFinish is checked again on the main thread, so a finish
                        // landing in that window suppresses the failure event. The task cancels
                        // its timer, so the timer's thread ends after this one run.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                System.out.println("OTA设备断开...");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinish){
                                            postStatusChange("设备未连接",0,-1);
                                        }
                                    }
                                });
                            }
                        }, 500L);
                    }
                }
            });
            // The path is stored only after the listener is registered, so a connection reported
            // before this line reaches onUpgrade with the previous value or null.
            filePath = firmwareFilePath;
            System.out.println("文件路径"+firmwareFilePath);
            return true;
        }catch(Exception e){
            return false;
        }

    }


    public void cancelUpgrade() {
        // Order: stop scanning, cancel the running upgrade, then release the manager, which stops
        // its event relay. The connected device is still found afterwards because
        // getConnectedDevice reads BleManager directly.
        if (otaManager != null) {
            otaManager.stopDeviceScan();
            otaManager.cancelOTA();
            otaManager.release();
            System.out.println(">>> 取消OTA 释放资源");

            // 主动调用断开连接
            BluetoothDevice device = otaManager.getConnectedDevice();
            if (device != null) {
                otaManager.disconnectBluetoothDevice(device);
                System.out.println(">>> 调用断开连接");
            }
        }
        // The cancel event is sent with state -1 even when no manager exists, so Flutter always
        // gets an answer.
        postStatusChange("取消升级",0,-1);
    }


    /**
     * Firmware path set by initAutoUpdate and read by onUpgrade each time an upgrade starts.
     */
    private String filePath;

    public void onUpgrade() {

        postStatusChange("OTA访问升级文件",0,0);
        System.out.println("文件路径" + filePath);
        // A null path ends the attempt with only a log line and no failure event, unlike a missing
        // file, which sends state -1.
        if (filePath == null) {
            Log.d(CrashHandler.TAG, "onUpgrade: file not existed...");
            return;
        }
        if (new File(filePath).exists()) {
            Log.d(CrashHandler.TAG, "onUpgrade: 文件存在");
            postStatusChange("访问文件成功",0,0);
            // The path is written into the manager's options right before startOTA, so each
            // upgrade uses the most recently stored file.
            otaManager.getBluetoothOption().setFirmwareFilePath(filePath);

            otaManager.startOTA(upgradeCallback);
        } else {
            postStatusChange("升级文件不存在",0,-1);
            Log.d(CrashHandler.TAG, "onUpgrade: 文件不存在");

        }

    }

    /**
     * Bridges BleManager's events to otaManager: connection changes are converted to the OTA
     * library's codes and notification payloads are passed on as device replies. The other
     * handlers only call their defaults.
     */
    private BleEventCallback bleEventCallback = new BleEventCallback() {
        @Override
        public void onAdapterChange(boolean bEnabled) {
            super.onAdapterChange(bEnabled);

        }

        @Override
        public void onDiscoveryBleChange(boolean onDiscovery) {
            super.onDiscoveryBleChange(onDiscovery);

        }

        @Override
        public void onDiscoveryBle(BluetoothDevice device, BleScanInfo bleScanInfo) {
            super.onDiscoveryBle(device, bleScanInfo);
            // Only devices whose name starts with YS- are kept, and each match replaces the
            // previous one in scannedDevice.
            if (device.getName() != null && device.getName().startsWith("YS-")) {
                scannedDevice = device;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            super.onBleConnection(device, status);
            if (status == BluetoothProfile.STATE_CONNECTED) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // The conversion and forwarding run for every status, not just connect and disconnect,
            // so the OTA manager hears about connecting states too.
            int status_new = changeConnectStatus(status);
            otaManager.onBtDeviceConnection(device, status_new);

        }

        @Override
        public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> gattServices) {
            super.onBleServiceDiscovery(device, status, gattServices);

        }

        @Override
        public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, int status) {
            super.onBleNotificationStatus(device, serviceUuid, characteristicUuid, status);

        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
            super.onBleDataBlockChanged(device, block, status);

        }

        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            super.onBleDataNotification(device, serviceUuid, characteristicUuid, value);
            System.out.println("device" + device + "service" + serviceUuid + "registerBleEventCallback" + characteristicUuid);

            // Every notification, from any service or characteristic, is handed to the OTA manager
            // as received data.
            otaManager.onReceiveDeviceData(device, value);

        }

        @Override
        public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, int status) {
            super.onBleWriteStatus(device, serviceUuid, characteristicUuid, value, status);

        }

        @Override
        public void onConnectionUpdated(BluetoothDevice device, int interval, int latency, int timeout, int status) {
            super.onConnectionUpdated(device, interval, latency, timeout, status);

        }
    };


    void requestPermission() {
    }

    public boolean onConnect(BluetoothDevice device) {

        // A new connection is tried only when nothing is connected; otherwise false is returned
        // without attempting one.
        if (bleManager.getConnectedDeviceList().isEmpty()) {
            return bleManager.connectBleDevice(device);
        }
        return false;
    }

    public boolean onScan() {
        // Scans for 15 * 1000L = 15 000 ms and returns whatever BleManager.startLeScan reports.
        return bleManager.startLeScan(15*1000L);
    }

    /** The addresses of the connected devices. */
    public List<String> getConnectedDevices(){
        List<BluetoothDevice> connectedDeviceList = bleManager.getConnectedDeviceList();
        System.out.println("连接的设备" + connectedDeviceList);
        List<String> addresses = new ArrayList<>();
        // Addresses keep the order of BleManager's list, and an empty list gives an empty result.
        for (BluetoothDevice device : connectedDeviceList) {
            addresses.add(device.getAddress());
        }
        return addresses;
    };

    public boolean isScan(){
        return bleManager.isBleScanning();
    }

    public void stopScan(){
        bleManager.stopLeScan();
    }

    public void getMDevice(){
        bleManager.getMDevice();
    }

    public void clearMDiscoverDevices(){
        bleManager.clearMDiscoverDevices();
    }

    // 转换为OTA库的连接状态：0 断开，1 已连接，3 连接中
    public static int changeConnectStatus(int status) {
        // Starts at 0, so a status with no case, such as STATE_DISCONNECTING, is reported as
        // disconnected; STATE_CONNECTING maps to 3.
        int bluetoothStatus = 0;
        switch (status){
            case BluetoothProfile.STATE_CONNECTED:
                bluetoothStatus = 1;
                break;
            case BluetoothProfile.STATE_CONNECTING:
                bluetoothStatus = 3;
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                bluetoothStatus = 0;
                break;
        }
        return bluetoothStatus;
    };

}

/*
 * Checks the rules the plugin keeps under Robolectric: how library upgrade callbacks become Dart
 * events, how Android connection states map to the library's codes, how BLE writes are cut by the
 * MTU, and which scanned device gets connected. The tests drive the OtaController and BleManager
 * singletons, with DartSide playing the Dart listener and Bike playing each device. Results are
 * read only after the main looper is idled.
 */
package com.example.ota_plugin.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;

import cn.renvavik.smart.bike.Bike;
import cn.renvavik.smart.bike.DartSide;

import com.example.ota_plugin.ble.util.AppUtil;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OtaRulesTest {
    private final DartSide dart = new DartSide();
    /**
     * Read by reflection from the singleton's private field, so the tests can fire library
     * callbacks directly without running an upgrade.
     */
    private final IUpgradeCallback upgradeCallback =
            ReflectionHelpers.getField(OtaController.getInstance(), "upgradeCallback");

    /**
     * Idles the main looper before reading, so queued events have arrived. The index counts events
     * in arrival order since this test's listen.
     */
    private void assertEvent(int index, String name, double progress, int state) {
        shadowOf(getMainLooper()).idle();
        Map<String, Object> event = dart.events.get(index);
        assertEquals(name, event.get("name"));
        assertEquals(progress, ((Number) event.get("progress")).doubleValue(), 1e-6);
        assertEquals(state, event.get("state"));
    }

    @Test
    public void libraryErrorsBecomeTextWithStateMinusOne() {
        dart.listen();
        // Code 16386 has its own text, while code 1 expects the fallback text. Both report
        // progress 0.
        upgradeCallback.onError(new BaseError(16386, 0, "low voltage"));
        upgradeCallback.onError(new BaseError(1, 0, "unknown"));

        assertEvent(0, "设备低电压", 0, -1);
        assertEvent(1, "OTA未知错误", 0, -1);
    }

    @Test
    public void progressIsAFractionAndOneHundredPercentIsSuccess() {
        dart.listen();
        upgradeCallback.onStartOTA();
        upgradeCallback.onProgress(1, 37.5f);
        upgradeCallback.onProgress(0, 50f);
        // Rates arrive in percent and leave as fractions, so 37.5 becomes 0.375. Type 0 gives the
        // checking text, and type 1 at 100 gives success with state 1.
        upgradeCallback.onProgress(1, 100f);

        assertEvent(0, "升级中", 0.375, 0);
        assertEvent(1, "校验中", 0.5, 0);
        assertEvent(2, "升级成功", 1, 1);
        // The start event is expected last, at index 3, although onStartOTA was called first.
        assertEvent(3, "开始升级", 0, 0);
    }

    @Test
    public void connectionStatesMapToTheLibrarys() {
        // Both helpers must give the library's codes. Android's connecting (1) becomes 3,
        // connected (2) becomes 1, and disconnecting counts as disconnected (0).
        int[][] cases = {{BluetoothProfile.STATE_CONNECTED, 1}, {BluetoothProfile.STATE_CONNECTING, 3},
                {BluetoothProfile.STATE_DISCONNECTED, 0}, {BluetoothProfile.STATE_DISCONNECTING, 0}};
        for (int[] c : cases) {
            assertEquals(c[1], AppUtil.changeConnectStatus(c[0]));
            assertEquals(c[1], OtaController.changeConnectStatus(c[0]));
        }
    }

    @Test
    public void writesGoInPiecesOfTheBlockSizeThatTheMtuSets() {
        Bike bike = new Bike("YS-BIKE", "00:11:22:33:44:55");
        BleManager bleManager = BleManager.getInstance();
        bleManager.connectBleDevice(bike.device);
        shadowOf(getMainLooper()).idle();
        List<Boolean> results = new ArrayList<>();

        // At the default block of 20 bytes, 50 bytes go out as 20, 20 and 10.
        bleManager.writeDataByBleAsync(bike.device, BleManager.BLE_UUID_SERVICE, BleManager.BLE_UUID_WRITE,
                new byte[50], (device, service, characteristic, result, data) -> results.add(result));
        shadowOf(getMainLooper()).idle();
        // After an MTU of 33 the expected block is 30, three bytes less, so the next 50 bytes go
        // out as 30 and 20.
        bleManager.getConnectedBtGatt(bike.device).requestMtu(33);
        shadowOf(getMainLooper()).idle();
        bleManager.writeDataByBleAsync(bike.device, BleManager.BLE_UUID_SERVICE, BleManager.BLE_UUID_WRITE,
                new byte[50], (device, service, characteristic, result, data) -> results.add(result));
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList(20, 20, 10, 30, 20), bike.writeSizes());
        // One result per write call, not per piece, and each is expected to be success.
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    public void aScanConnectsToTheTargetNameOnly() {
        Bike other = new Bike("YS-OTHER", "00:11:22:33:44:66");
        Bike bike = new Bike("YS-BIKE", "00:11:22:33:44:55");
        BleManager.getInstance().setTargetDeviceName("YS-BIKE");

        // Both bikes are present, but only the one whose name matches the target is expected to
        // connect.
        assertTrue(BleManager.getInstance().startLeScan(1000));
        shadowOf(getMainLooper()).idle();

        assertTrue(bike.isConnected());
        assertFalse(other.isConnected());
        assertEquals(bike.device, BleManager.getInstance().getConnectedBtDevice());
    }
}

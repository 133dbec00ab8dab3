/*
 * End-to-end Robolectric tests of the plugin's methods against a Bike fake. Each test starts from
 * a 3000-byte firmware file, a bike in scan range and a fresh DartSide that is already listening.
 * It calls a method, then runs the main looper, where the BLE manager handles every GATT callback.
 * Finally it checks the bytes the bike received and the event names and states sent to Dart.
 */
package cn.renvavik.smart.bike;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.example.ota_plugin.ble.OtaController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class OtaChannelMethodsTest {
    private static final String BIKE = "YS-BIKE";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private byte[] firmware;
    private File firmwareFile;
    private Bike bike;
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        firmware = new byte[3000];
        // A fixed seed gives the same firmware on every run; 3000 bytes need six writes at 506
        // bytes each, so the transfer spans several pieces.
        new Random(7).nextBytes(firmware);
        firmwareFile = folder.newFile("bike.ufw");
        Files.write(firmwareFile.toPath(), firmware);
        bike = new Bike(BIKE, "00:11:22:33:44:55");
        dart = new DartSide();
        // Listening starts before any call, so events from the start of an upgrade are kept.
        dart.listen();
    }

    private Object upgrade(String path) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("file_path", path);
        // The same name the bike advertises.
        arguments.put("device_name", BIKE);
        return dart.call("upgrade", arguments);
    }

    /** Runs the main looper until the bike has some of the firmware, not all. */
    private void runUntilUpgrading() {
        while (bike.received().length == 0) {
            // One task at a time, so the loop stops as soon as the first piece lands instead of
            // running the transfer to its end.
            shadowOf(getMainLooper()).runOneTask();
        }
        // Checks that the transfer is still under way, so whatever the test does next happens
        // mid-upgrade.
        assertTrue(bike.received().length < firmware.length);
    }

    private Map<String, Object> lastEvent() {
        return dart.events.get(dart.events.size() - 1);
    }

    @Test
    public void upgradeConnectsToTheBikeAndSendsItTheFirmware() {
        assertEquals(true, upgrade(firmwareFile.getPath()));
        // idle runs posted tasks until none are left, taking the upgrade from the scan to its last
        // piece.
        shadowOf(getMainLooper()).idle();

        assertTrue(bike.notificationsEnabled());
        assertArrayEquals(firmware, bike.received());
        // The MTU of 509 asked for on connect sets writes of up to 506 bytes.
        assertEquals(506, (int) bike.writeSizes().stream().max(Integer::compare).get());
        List<Object> names = dart.eventNames();
        assertEquals(Arrays.asList("初始化成功", "OTA访问升级文件", "访问文件成功", "开始升级"), names.subList(0, 4));
        double last = 0;
        for (Map<String, Object> event : dart.events) {
            if ("升级中".equals(event.get("name"))) {
                // Progress must rise strictly from one progress event to the next.
                assertTrue((double) event.get("progress") > last);
                last = (double) event.get("progress");
            }
        }
        assertTrue(last > 0);
        assertEquals("升级成功", lastEvent().get("name"));
        assertEquals(1, lastEvent().get("state"));
    }

    @Test
    public void upgradeReportsAMissingFile() {
        // A path inside the temporary folder that was never created.
        upgrade(new File(folder.getRoot(), "missing.ufw").getPath());
        shadowOf(getMainLooper()).idle();

        assertEquals("升级文件不存在", lastEvent().get("name"));
        assertEquals(0, bike.received().length);
    }

    @Test
    public void upgradeWithArgumentsThatAreNotAMapFails() {
        // The reply comes without running the looper.
        assertEquals(false, dart.call("upgrade", "bike.ufw"));

        assertEquals("初始化失败", lastEvent().get("name"));
        assertEquals(-1, lastEvent().get("state"));
    }

    @Test
    public void doUpgradeSendsTheLastFirmwareAgain() {
        upgrade(firmwareFile.getPath());
        shadowOf(getMainLooper()).idle();
        assertNull(dart.call("doUpgrade", null));
        shadowOf(getMainLooper()).idle();

        // The expected bytes are the firmware followed by itself, since the bike keeps every
        // write.
        byte[] twice = Arrays.copyOf(firmware, 2 * firmware.length);
        System.arraycopy(firmware, 0, twice, firmware.length, firmware.length);
        assertArrayEquals(twice, bike.received());
        assertEquals("升级成功", lastEvent().get("name"));
    }

    @Test
    public void scanBleScansForFifteenSeconds() {
        dart.call("initAutoUpdate", null);

        assertEquals(true, dart.call("scanBle", null));
        assertTrue(OtaController.getInstance().isScan());
        // Moving the clock forward 15 s lets the delayed stop run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(OtaController.getInstance().isScan());
    }

    @Test
    public void scanBleRepliesFalseWithBluetoothOff() {
        dart.call("initAutoUpdate", null);
        // Turned off after initAutoUpdate, so the scan request meets a disabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        assertEquals(false, dart.call("scanBle", null));
    }

    @Test
    public void getConnectedDevicesRepliesTheBikesAddress() {
        upgrade(firmwareFile.getPath());
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList(bike.device.getAddress()), dart.call("getConnectedDevices", null));
    }

    @Test
    public void cancelUpgradeStopsSendingAndDisconnects() {
        upgrade(firmwareFile.getPath());
        runUntilUpgrading();
        // The count at the moment of cancelling, which must not grow afterwards.
        int sent = bike.received().length;

        assertNull(dart.call("cancelUpgrade", null));
        shadowOf(getMainLooper()).idle();

        assertEquals(sent, bike.received().length);
        assertFalse(bike.isConnected());
        assertTrue(dart.eventNames().contains("取消OTA升级"));
        assertTrue(dart.eventNames().contains("取消升级"));
        assertFalse(dart.eventNames().contains("升级成功"));
    }

    @Test
    public void aDisconnectDuringTheUpgradeFailsIt() throws Exception {
        upgrade(firmwareFile.getPath());
        runUntilUpgrading();

        // The bike drops the link mid-transfer, from its own side.
        bike.disconnect();
        shadowOf(getMainLooper()).idle();
        assertEquals("远端设备未连接", lastEvent().get("name"));
        assertEquals(-1, lastEvent().get("state"));
        // The later event needs real time to pass, so the test sleeps 800 ms before running the
        // looper again.
        Thread.sleep(800);
        shadowOf(getMainLooper()).idle();

        assertEquals("设备未连接", lastEvent().get("name"));
        assertEquals(-1, lastEvent().get("state"));
    }
}

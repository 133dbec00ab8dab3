package cn.renvavik.smart.bike;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app and runs a firmware upgrade as its users do, playing the app's Dart side and the
 * bike. Not a test: run it with
 * mvn -q test -Dtest=SmartBikeExample -Dfirmware=path/to/file.ufw -Ddevice=YS-BIKE
 */
@RunWith(RobolectricTestRunner.class)
public class SmartBikeExample {
    @Test
    public void run() {
        String firmware = System.getProperty("firmware", "firmware.ufw");
        String deviceName = System.getProperty("device", "YS-BIKE");
        Bike bike = new Bike(deviceName, "00:11:22:33:44:55");
        DartSide dart = new DartSide();
        dart.listen(event -> System.out.println("event: " + event));

        System.out.println("initAutoUpdate -> " + dart.call("initAutoUpdate", null));
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("file_path", firmware);
        arguments.put("device_name", deviceName);
        System.out.println("upgrade -> " + dart.call("upgrade", arguments));
        shadowOf(getMainLooper()).idle();
        System.out.println("getConnectedDevices -> " + dart.call("getConnectedDevices", null));
        System.out.println("cancelUpgrade -> " + dart.call("cancelUpgrade", null));
        shadowOf(getMainLooper()).idle();
        System.out.println("the bike received " + bike.received().length + " of "
                + new File(firmware).length() + " bytes");
    }
}

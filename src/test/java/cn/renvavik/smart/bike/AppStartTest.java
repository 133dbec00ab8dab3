/*
 * Robolectric tests of app start and of the plugin's attachment to MainActivity's engine, each
 * driven through a DartSide. A plain DartSide resets the plugin singletons and starts a fresh
 * activity, as a new process would. One test instead builds a second activity in the same process,
 * to check that event delivery follows the new engine.
 */
package cn.renvavik.smart.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.example.ota_plugin.ble.OtaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithTransparentStatusBarAndLogsItsStart() {
        MainActivity activity = new DartSide().activity.get();

        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertTrue(ShadowLog.getLogsForTag("SMART_BIKE").stream()
                .anyMatch(log -> log.msg.equals("Smart Bile App will run in android...")));
    }

    @Test
    public void initAutoUpdateRepliesTrueAndUnknownMethodsAreNotImplemented() {
        DartSide dart = new DartSide();

        assertEquals(true, dart.call("initAutoUpdate", null));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("noSuchMethod", null));
    }

    @Test
    public void eventsReachTheListenerUntilItCancels() {
        DartSide dart = new DartSide();
        dart.listen();

        OtaController.getInstance().postStatusChange("升级中", 0.5, 0);
        dart.cancel();
        // Posted after the cancel, so it must not reach the list; only the first event name is
        // expected.
        OtaController.getInstance().postStatusChange("dropped", 0, 0);

        assertEquals(Collections.singletonList("升级中"), dart.eventNames());
        assertEquals(0.5, dart.events.get(0).get("progress"));
        assertEquals(0, dart.events.get(0).get("state"));
    }

    @Test
    public void eventsReachTheEngineOfAnActivityStartedAfterTheFirstIsDestroyed() {
        new DartSide().activity.pause().stop().destroy();
        // Built directly rather than through DartSide(), so the singletons set up for the first
        // activity carry over.
        DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup());
        dart.listen();

        OtaController.getInstance().postStatusChange("升级中", 0.5, 0);

        assertEquals(Collections.singletonList("升级中"), dart.eventNames());
    }

    @Test
    public void destroyingTheActivityDetachesThePlugin() {
        DartSide dart = new DartSide();
        dart.activity.pause().stop().destroy();

        // With the plugin detached, nothing handles the method, and MethodChannel reports that as
        // notImplemented.
        assertEquals(Arrays.asList(DartSide.NOT_IMPLEMENTED), Arrays.asList(dart.call("initAutoUpdate", null)));
    }
}

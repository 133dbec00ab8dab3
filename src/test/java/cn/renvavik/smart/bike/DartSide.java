package cn.renvavik.smart.bike;

import com.example.ota_plugin.EventChannelPlugin;
import com.example.ota_plugin.ble.BleManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the app's Dart side for the tests and the example: starts MainActivity as a new process
 * would, then calls over "ota_plugin" and listens on "ota_plugin_event_channel".
 */
public class DartSide {
    public static final Object NOT_IMPLEMENTED = "not implemented";
    public static final Object NO_REPLY = "no reply";

    public final ActivityController<MainActivity> activity;
    public final List<Map<String, Object>> events = new ArrayList<>();
    private final MethodChannel methods;
    private final EventChannel eventChannel;

    public DartSide() {
        this(newProcess());
    }

    /** The Dart side of an activity started in the same process as an earlier one. */
    public DartSide(ActivityController<MainActivity> activity) {
        this.activity = activity;
        BinaryMessenger messenger = activity.get().getFlutterEngine().getDartMessenger();
        methods = new MethodChannel(messenger, "ota_plugin");
        eventChannel = new EventChannel(messenger, "ota_plugin_event_channel");
    }

    private static ActivityController<MainActivity> newProcess() {
        // The plugin's singletons live as long as the process; each run starts them anew.
        ReflectionHelpers.setStaticField(EventChannelPlugin.class, "instance", null);
        ReflectionHelpers.setStaticField(EventChannelPlugin.class, "eventSink", null);
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    public void listen() {
        eventChannel.listen(null, event -> events.add((Map<String, Object>) event));
    }

    public void listen(EventChannel.EventSink sink) {
        eventChannel.listen(null, sink);
    }

    public void cancel() {
        eventChannel.cancel(null);
    }

    /** The reply, NOT_IMPLEMENTED, or NO_REPLY when the method does not answer. */
    public Object call(String method, Object arguments) {
        Object[] reply = {NO_REPLY};
        methods.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }

    /** The names of the events so far, in order. */
    public List<Object> eventNames() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> event : events) {
            names.add(event.get("name"));
        }
        return names;
    }
}

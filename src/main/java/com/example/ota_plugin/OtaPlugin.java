/*
 * Routes calls on the ota_plugin method channel to the process-wide OtaController. On attach it
 * installs itself as handler, tries to enlarge the channel buffer, gives the controller the
 * application context and sets up the event channel. onMethodCall then dispatches by method name.
 * The upgrade branch reads a file path and device name from a map argument, initialises the
 * controller with the context and channel, posts a status and starts a scan.
 */
package com.example.ota_plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.ota_plugin.ble.OtaController;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.HashMap;

public class OtaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that handles the communication between Flutter and native
    /// Android
    private MethodChannel channel;
    private OtaController otaController;
    private Context context;
    /**
     * Held around the null check and invokeMethod in invokeMethodUIThread so both happen as one
     * step.
     */
    private final Object tearDownLock = new Object();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
                "ota_plugin");
        channel.setMethodCallHandler(this);
        // resizeChannelBuffer is looked up by reflection, so attaching still completes when the
        // method is absent; any failure is only logged and the buffer keeps its default size.
        try {
            Method method = channel.getClass().getMethod("resizeChannelBuffer",
                    int.class);
            method.invoke(channel, 50);
        } catch (Exception e) {
            Log.e("MethodChannel", "resizeChannelBuffer not available", e);
        }
        // otaController and context are set only here, so onMethodCall depends on attachment
        // having run first.
        otaController = OtaController.getInstance();
        context = flutterPluginBinding.getApplicationContext();
        otaController.setContext(context);
        EventChannelPlugin.init(flutterPluginBinding);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every branch answers result exactly once, and unknown names get notImplemented;
        // initialisation failures come back as false, not as errors.
        if (call.method.equals("initAutoUpdate")) {
            try {
                otaController.init(this.context, this.channel);
                System.out.println("initAutoUpdate ok");
                result.success(true);
            } catch (Exception e) {
                System.out.println("initAutoUpdate false" + e);
                result.success(false);
            }
        } else if (call.method.equals("scanBle")) {
            System.out.println("android scanBle");
            System.out.println("otaController" + otaController);
            boolean scan = otaController.onScan();
            result.success(scan);
        } else if (call.method.equals("doUpgrade")) {
            otaController.onUpgrade();
            result.success(null);
        } else if (call.method.equals("getConnectedDevices")) {
            System.out.println("调用getConnectedDevices");
            result.success(otaController.getConnectedDevices());
        } else if (call.method.equals("upgrade")) {
            try {
                // call.arguments must be a HashMap with String values under file_path and
                // device_name. Null or any other shape throws, and the catch turns that into
                // status -1 and a false reply.
                boolean isInit = otaController.initAutoUpdate(this.context, this.channel,
                        (String) ((HashMap) call.arguments).get("file_path"),
                        (String) ((HashMap) call.arguments).get("device_name"));
                // The reply is true whenever initialisation succeeds, whatever onScan returns,
                // because the scan result is only printed.
                if (isInit) {
                    otaController.postStatusChange("初始化成功", 0.0, 0);
                    System.out.println("xxxxxxx" + otaController.isScan());
                    boolean isSuccess = otaController.onScan();
                    System.out.println("扫描是否成功" + isSuccess);
                    result.success(true);
                } else {
                    otaController.postStatusChange("初始化失败", 0.0, -1);
                    result.success(false);
                }
            } catch (Exception e) {
                System.out.println("initAutoUpdate false" + e);
                otaController.postStatusChange("初始化失败", 0.0, -1);
                result.success(false);
            }
        } else if ("cancelUpgrade".equals(call.method)) {
            System.out.println(">>> call method cancelUpgrade");
            otaController.cancelUpgrade();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops this channel from dispatching further calls to onMethodCall.
        channel.setMethodCallHandler(null);
        context = null;
    }

    /**
     * Posting to the main looper makes invokeMethod run on the platform thread whatever thread
     * calls this.
     */
    private void invokeMethodUIThread(final String methodName, final byte[] byteArray) {
        new Handler(Looper.getMainLooper())
                .post(
                        () -> {
                            synchronized (tearDownLock) {
                                if (channel != null) {
                                    channel.invokeMethod(methodName, byteArray);
                                } else {
                                    System.out
                                            .println("Tried to call " + methodName + " on closed channel");
                                }
                            }
                        });
    }
}

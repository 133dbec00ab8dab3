/*
 * Adds the OTA plugin to the engine; any exception from building or adding it is logged with the
 * plugin's class name and swallowed, so engine setup continues.
 */
package io.flutter.plugins;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.example.ota_plugin.OtaPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin ota_plugin, com.example.ota_plugin.OtaPlugin", e);
        }
    }
}

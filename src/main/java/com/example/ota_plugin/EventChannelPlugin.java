/*
 * Pushes native messages to Dart over the ota_plugin_event_channel event channel. init builds a
 * channel on the binding's messenger. Its stream handler stores the sink when Dart starts
 * listening and clears it on cancel, and send forwards to the current sink.
 */
package com.example.ota_plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

public class EventChannelPlugin {
    private static EventChannelPlugin instance;
    private static EventChannel eventChannel;
    /**
     * The sink is shared across every channel init creates, so send reaches whichever listener
     * called onListen last.
     */
    private static EventChannel.EventSink eventSink;
    private final static String CHANNEL_NAME = "ota_plugin_event_channel";

    private EventChannelPlugin() {
        // 私有构造函数，防止外部实例化
    }

    public static void init(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Each binding gets its own channel, so an engine that attaches later receives the events.
        if (instance == null) {
            instance = new EventChannelPlugin();
        }
        initChannels(flutterPluginBinding);
    }

    private static void initChannels(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });
    }

    /**
     * Messages sent before Dart listens, or after it cancels, are dropped rather than queued.
     */
    public static void send(Object message) {
        if (eventSink != null) {
            eventSink.success(message);
        }
    }
}

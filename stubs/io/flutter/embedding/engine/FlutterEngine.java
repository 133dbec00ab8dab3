/*
 * Stand-in for the Flutter engine (not served by any registry here; no Dart VM runs). Its
 * messenger joins two sides within the process: the platform side, which plugins get, and the
 * Dart side, through which a caller plays the app's Dart code.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final Map<String, BinaryMessenger.BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessenger.BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final BinaryMessenger platformSide = new Side(platformHandlers, dartHandlers);
    private final BinaryMessenger dartSide = new Side(dartHandlers, platformHandlers);
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final PluginRegistry pluginRegistry = new PluginRegistry();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), platformSide);
    }

    /**
     * Flutter's getDartExecutor returns a DartExecutor bound to the Dart VM. This one returns the
     * platform-side messenger, whose sends reach handlers set through getDartMessenger.
     */
    public BinaryMessenger getDartExecutor() {
        return platformSide;
    }

    public BinaryMessenger getDartMessenger() {
        return dartSide;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    /** Detaches every plugin. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }

    public class PluginRegistry {
        /**
         * Flutter's registry skips a plugin whose class is already added. Here a repeat is added
         * and attached again.
         */
        public void add(FlutterPlugin plugin) {
            plugins.add(plugin);
            plugin.onAttachedToEngine(binding);
        }
    }

    private static final class Side implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> own;
        private final Map<String, BinaryMessageHandler> other;

        Side(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> other) {
            this.own = own;
            this.other = other;
        }

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryReply reply = callback == null ? ignored -> { } : callback;
            BinaryMessageHandler handler = other.get(channel);
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                own.remove(channel);
            } else {
                own.put(channel, handler);
            }
        }
    }
}

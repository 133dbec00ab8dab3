/*
 * Stand-in for the Flutter engine's EventChannel (the engine is not served by any registry here).
 * The platform side sets a StreamHandler; the Dart side listens and cancels, as Flutter's Dart
 * EventChannel does, with "listen" and "cancel" calls over the engine's messenger.
 */
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.send(name, event, null));
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            }
            reply.reply(null);
        });
    }

    /** Dart side: receives each event that the platform side sends. */
    public void listen(Object arguments, EventSink events) {
        messenger.setMessageHandler(name, (message, reply) -> events.success(message));
        messenger.send(name, new MethodCall("listen", arguments), null);
    }

    /** Dart side: stops the stream; later events find no handler and are dropped. */
    public void cancel(Object arguments) {
        messenger.send(name, new MethodCall("cancel", arguments), null);
        messenger.setMessageHandler(name, null);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}

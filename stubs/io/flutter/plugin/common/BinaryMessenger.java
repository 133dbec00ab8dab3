/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry
 * here). Messages are carried as objects within the process, not as encoded bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Hands a message to the other side's handler of the channel; with none, the reply is null. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets this side's handler of the channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}

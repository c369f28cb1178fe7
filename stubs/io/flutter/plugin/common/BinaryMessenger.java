// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine and its embedding jar can't be had here).
// In process and without a codec: a message is the Java object itself. Each engine has two sides, the platform side
// (plugins) and the Dart side (a caller playing Dart: DartExecutor.getDartSide()); what one side sends on a channel
// reaches the handler the other side set for that channel. Replies: null = not implemented / no handler,
// a one-element Object[] = success (its value), a FlutterException = error.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}

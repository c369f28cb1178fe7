// Stand-in for the Flutter embedding's DartExecutor: no Dart VM runs here. It is the engine's platform-side
// BinaryMessenger (what plugins use); getDartSide() is the other end, for a caller playing the Dart program:
// new MethodChannel(engine.getDartExecutor().getDartSide(), "name").invokeMethod(...) calls a plugin, and a handler
// set through getDartSide() receives what plugins send to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private boolean executing;

    private final BinaryMessenger dartSide = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers.get(channel), message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            put(dartHandlers, channel, handler);
        }
    };

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        // Only marks Dart as running: nothing is loaded, and a second call is not refused with the
        // warning Flutter logs.
        executing = true;
    }

    public boolean isExecutingDart() {
        return executing;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        put(platformHandlers, channel, handler);
    }

    /** The Dart program's end of the messenger. */
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    /** The channels the platform side (plugins) handles. */
    public Set<String> getChannels() {
        return new TreeSet<>(platformHandlers.keySet());
    }

    private static void put(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Delivery is synchronous on the sender's thread, so the handler and any reply run before send
     * returns; Flutter passes messages through the engine asynchronously.
     */
    private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}

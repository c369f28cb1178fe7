// Stand-in for the Flutter embedding's EventChannel. The Dart side starts the stream by sending
// MethodCall("listen", args) on the channel and stops it with MethodCall("cancel", args); each event the platform
// sends reaches the Dart side's handler for the channel (an Object[] holding the event, a FlutterException, or null
// at the end of the stream).
package io.flutter.plugin.common;

public final class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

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
                // Flutter first cancels a stream that is already being listened to, and answers an
                // exception from onListen with an error reply; neither is done here.
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        // Sent even after cancel or endOfStream, where Flutter's sink drops the
                        // event.
                        messenger.send(name, new Object[]{event}, null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, new FlutterException(errorCode, errorMessage, errorDetails), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, null, null);
                    }
                });
                reply.reply(new Object[]{null});
            } else if ("cancel".equals(call.method)) {
                // Cancel succeeds even when no stream is being listened to; Flutter replies with
                // an error then.
                handler.onCancel(call.arguments);
                reply.reply(new Object[]{null});
            } else {
                reply.reply(null);
            }
        });
    }
}

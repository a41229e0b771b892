// Stand-in for Flutter's embedding (the host, not rebuilt): a stream of events to the Dart side.
// The Dart side sends MethodCall("listen"/"cancel", arguments) on the channel; each event reaches
// it as {"success", event} or {"error", code, message, details}, the end of the stream as null.
package io.flutter.plugin.common;

import android.util.Log;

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
    private EventSink active;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, new BinaryMessenger.BinaryMessageHandler() {
            @Override
            public void onMessage(Object message, BinaryMessenger.BinaryReply reply) {
                MethodCall call = (MethodCall) message;
                MethodChannel.Result result = MethodChannel.resultOf(reply);
                try {
                    if ("listen".equals(call.method)) {
                        if (active != null) {
                            // Flutter logs a failure of this onCancel and still calls onListen;
                            // here the exception falls to the catch below, skipping onListen and
                            // answering with an error.
                            handler.onCancel(null);
                        }
                        active = new Sink();
                        handler.onListen(call.arguments, active);
                        result.success(null);
                    } else if ("cancel".equals(call.method)) {
                        if (active == null) {
                            result.error("error", "No active stream to cancel", null);
                            return;
                        }
                        active = null;
                        handler.onCancel(call.arguments);
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
                } catch (RuntimeException e) {
                    Log.e("EventChannel#" + name, "Failed to " + call.method + " event stream", e);
                    active = null;
                    result.error("error", e.getMessage(), null);
                }
            }
        });
    }

    private final class Sink implements EventSink {
        private boolean ended;

        @Override
        public void success(Object event) {
            if (!ended && active == this) {
                messenger.send(name, MethodChannel.envelope("success", event), null);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!ended && active == this) {
                messenger.send(name, MethodChannel.envelope("error", errorCode, errorMessage, errorDetails), null);
            }
        }

        @Override
        public void endOfStream() {
            if (!ended && active == this) {
                ended = true;
                messenger.send(name, null, null);
            }
        }
    }
}

// Stand-in for Flutter's embedding (the host, not rebuilt). The engine's messenger: the app's
// channels set their handlers here, and the Dart side, played by a test or the start command,
// sends method calls and listens to event channels through the *FromDart methods.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, callback == null ? reply -> { } : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    /** Whether the platform side has a handler on the channel. */
    public boolean hasPlatformHandler(String channel) {
        return platformHandlers.containsKey(channel);
    }

    /** Dart to platform; with no handler on the channel the reply is null, as Flutter answers. */
    public void sendFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = platformHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        } else {
            reply.reply(null);
        }
    }

    /** The Dart side's handler for what the platform sends on the channel. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            dartHandlers.remove(channel);
        } else {
            dartHandlers.put(channel, handler);
        }
    }

    /** As Dart's MethodChannel.invokeMethod: the reply reaches result. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        sendFromDart(channel, new MethodCall(method, arguments), reply -> MethodChannel.deliver(reply, result));
    }

    /** As Dart's EventChannel.receiveBroadcastStream().listen: the events reach events. */
    public void listenFromDart(String channel, Object arguments, EventChannel.EventSink events) {
        setDartMessageHandler(channel, (message, reply) -> {
            Object[] envelope = (Object[]) message;
            if (envelope == null) {
                events.endOfStream();
            } else if ("success".equals(envelope[0])) {
                events.success(envelope[1]);
            } else {
                events.error((String) envelope[1], (String) envelope[2], envelope[3]);
            }
        });
        sendFromDart(channel, new MethodCall("listen", arguments), reply -> {
            Object[] envelope = (Object[]) reply;
            if (envelope != null && "error".equals(envelope[0])) {
                events.error((String) envelope[1], (String) envelope[2], envelope[3]);
            }
        });
    }

    /** As cancelling the Dart subscription. */
    public void cancelFromDart(String channel, Object arguments) {
        sendFromDart(channel, new MethodCall("cancel", arguments), reply -> { });
        setDartMessageHandler(channel, null);
    }
}

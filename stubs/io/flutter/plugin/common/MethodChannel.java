// Stand-in for Flutter's embedding (the host, not rebuilt): method calls by name over the
// messenger. A reply is an Object[]: {"success", value} or {"error", code, message, details};
// a null reply means the method is not implemented. Values cross to Dart only as Flutter's codec
// carries them (envelope).
package io.flutter.plugin.common;

import android.util.Log;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            try {
                handler.onMethodCall(call, resultOf(reply));
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                reply.reply(new Object[] {"error", "error", e.getMessage(), Log.getStackTraceString(e)});
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, final Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> deliver(reply, callback));
    }

    /** A Result that answers the caller through reply; only the first answer is sent. */
    static Result resultOf(final BinaryMessenger.BinaryReply reply) {
        return new Result() {
            private boolean done;

            private void answer(Object envelope) {
                if (done) {
                    throw new IllegalStateException("Reply already submitted");
                }
                done = true;
                reply.reply(envelope);
            }

            @Override
            public void success(Object result) {
                answer(envelope("success", result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer(envelope("error", errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                answer(null);
            }
        };
    }

    /**
     * A reply or event envelope, as StandardMethodCodec encodes it: an error's Throwable details go
     * as its stack trace, and a value the codec can't write throws its IllegalArgumentException.
     */
    static Object[] envelope(Object... values) {
        if (values.length == 4 && values[3] instanceof Throwable) {
            values[3] = Log.getStackTraceString((Throwable) values[3]);
        }
        for (Object value : values) {
            StandardMessageCodec.INSTANCE.checkValue(value);
        }
        return values;
    }

    /** Hands a reply envelope to the caller's Result. */
    public static void deliver(Object reply, Result callback) {
        if (callback == null) {
            return;
        }
        Object[] envelope = (Object[]) reply;
        if (envelope == null) {
            callback.notImplemented();
        } else if ("success".equals(envelope[0])) {
            callback.success(envelope[1]);
        } else {
            callback.error((String) envelope[1], (String) envelope[2], envelope[3]);
        }
    }
}

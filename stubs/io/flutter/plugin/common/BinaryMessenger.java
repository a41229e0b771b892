// Stand-in for Flutter's embedding (the host, not rebuilt). The messenger joins the platform side
// (the app's channels) and the Dart side (played by a test or the start command). Messages are
// handed on as Java objects: the stand-in has no codec, but replies and events are checked as
// StandardMessageCodec writes them (MethodChannel.envelope).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Platform to Dart: delivered to the handler the Dart side set on the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** The platform side's handler for messages that the Dart side sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}

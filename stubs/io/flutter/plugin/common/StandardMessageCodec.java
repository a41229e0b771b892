// Stand-in for Flutter's embedding (the host, not rebuilt): the codec's shared instance.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}

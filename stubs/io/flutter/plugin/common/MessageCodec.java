// Stand-in for Flutter's embedding (the host, not rebuilt): the type of a codec; the stand-in
// messenger hands on objects and encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}

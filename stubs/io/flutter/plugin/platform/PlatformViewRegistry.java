// Stand-in for Flutter's embedding (the host, not rebuilt): the factories of platform views.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}

/*
 * Builds a new PreviewPlatformView for each platform view Flutter creates under VIEW_TYPE, all
 * sharing the one CameraXSession passed in; creation arguments are decoded with
 * StandardMessageCodec but not used.
 */
package com.pritezo.remote_camera;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

final class PreviewViewFactory extends PlatformViewFactory {
  static final String VIEW_TYPE = "pritezo_remote_camera/preview";

  private final CameraXSession session;

  PreviewViewFactory(CameraXSession session) {
    super(StandardMessageCodec.INSTANCE);
    this.session = session;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    RemoteCameraLog.i("previewView factory create viewId=" + viewId);
    return new PreviewPlatformView(context, session);
  }
}

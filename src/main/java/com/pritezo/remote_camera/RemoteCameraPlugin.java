/*
 * Connects the Flutter side to Android camera and file code. onAttachedToEngine builds the photo
 * store, the frame publisher and the CameraXSession, registers the method channel, the frame event
 * channel served by the publisher, and the preview view factory sharing the same session.
 * onMethodCall answers two device queries, passes four file calls to the photo store and sends
 * camera calls to the session, substituting defaults for absent or mistyped arguments. Activity
 * callbacks give the session the current Activity, or null. After engine detach every field is
 * null, so any call except the two device queries gets a detached error.
 */
package com.pritezo.remote_camera;

import android.app.Activity;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Flutter + CameraX plugin surface used by the remote_camera Dart package. */
public class RemoteCameraPlugin implements
    FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
  static final String METHOD_CHANNEL = "pritezo_remote_camera/android";
  static final String FRAME_CHANNEL = "pritezo_remote_camera/android/frames";

  private MethodChannel methodChannel;
  private EventChannel frameChannel;
  private CameraXSession session;
  private AndroidPhotoStore photos;
  /**
   * Passed into the session and also set as the frame channel's stream handler.
   */
  private AnalysisFramePublisher frames;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    BinaryMessenger messenger = binding.getBinaryMessenger();
    photos = new AndroidPhotoStore(binding.getApplicationContext());
    frames = new AnalysisFramePublisher();
    session = new CameraXSession(frames);
    methodChannel = new MethodChannel(messenger, METHOD_CHANNEL);
    methodChannel.setMethodCallHandler(this);
    frameChannel = new EventChannel(messenger, FRAME_CHANNEL);
    frameChannel.setStreamHandler(frames);
    binding.getPlatformViewRegistry().registerViewFactory(
        PreviewViewFactory.VIEW_TYPE, new PreviewViewFactory(session));
    RemoteCameraLog.i("plugin attached method=" + METHOD_CHANNEL
        + " frames=" + FRAME_CHANNEL);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if ("getManufacturer".equals(call.method)) {
      result.success(Build.MANUFACTURER);
      return;
    }
    if ("getBrand".equals(call.method)) {
      result.success(Build.BRAND);
      return;
    }
    // Once photos is null after detach, these four calls fall through to the session check below.
    if (photos != null && (
        "canSavePhotoUnchanged".equals(call.method)
            || "savePhotoFile".equals(call.method)
            || "saveVideoFile".equals(call.method)
            || "deleteCapturedPhoto".equals(call.method))) {
      photos.handle(call, result);
      return;
    }

    CameraXSession current = session;
    if (current == null) {
      result.error("detached", "plugin detached", null);
      return;
    }
    if (!"setZoom".equals(call.method)) {
      RemoteCameraLog.i("plugin call " + call.method);
    }

    switch (call.method) {
      // Absent or wrongly typed arguments take the defaults shown, empty strings count as absent,
      // and front is false unless it is exactly true.
      case "open":
        current.open(
            Boolean.TRUE.equals(call.argument("front")),
            stringArg(call, "quality", "veryHigh"),
            intArg(call, "photoWidth", 0),
            intArg(call, "photoHeight", 0),
            stringArg(call, "photoAspectRatio", "auto"),
            stringArg(call, "photoCaptureMode", "maximizeQuality"),
            stringArg(call, "previewAspectRatio", "4_3"),
            stringArg(call, "previewScaleType", "fitCenter"),
            intArg(call, "previewThrottleMs", 50),
            booleanArg(call, "previewApplyCropRect", true),
            intArg(call, "previewMaxLongEdge", 240),
            result);
        break;
      case "takePicture":
        current.takePicture(result);
        break;
      case "startRecording":
        current.startRecording(Boolean.TRUE.equals(call.argument("enableAudio")), result);
        break;
      case "stopRecording":
        current.stopRecording(result);
        break;
      case "setFlash":
        current.setFlash(stringArg(call, "mode", "off"));
        // For setFlash, setTorch, setZoom, ensureBound and close this method sends success once
        // the session call returns; open, takePicture, the recording calls and switchLens hand
        // result to the session to answer.
        result.success(null);
        break;
      case "setTorch":
        current.setTorch(Boolean.TRUE.equals(call.argument("on")));
        result.success(null);
        break;
      case "zoomRange":
        result.success(current.zoomRange());
        break;
      case "setZoom":
        Number zoom = call.argument("zoom");
        // A missing zoom means 1.0; any Number is accepted, so an integer from Dart works as well
        // as a double.
        current.setZoom(zoom == null ? 1.0 : zoom.doubleValue());
        result.success(null);
        break;
      case "switchLens":
        current.switchLens(Boolean.TRUE.equals(call.argument("front")), result);
        break;
      case "ensureBound":
        current.ensureBound();
        result.success(null);
        break;
      case "close":
        current.close();
        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Any Number is truncated, so 1.7 gives 1; an absent or non-numeric value gives the fallback.
   */
  private static int intArg(MethodCall call, String key, int fallback) {
    Object value = call.argument(key);
    return value instanceof Number ? ((Number) value).intValue() : fallback;
  }

  /**
   * An empty string is treated as absent and gives the fallback.
   */
  private static String stringArg(MethodCall call, String key, String fallback) {
    Object value = call.argument(key);
    return value instanceof String && !((String) value).isEmpty()
        ? (String) value : fallback;
  }

  private static boolean booleanArg(MethodCall call, String key, boolean fallback) {
    Object value = call.argument(key);
    return value instanceof Boolean ? (Boolean) value : fallback;
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    RemoteCameraLog.i("plugin detached");
    // Handlers are cleared before the session is released, so no new call reaches it during
    // teardown.
    if (methodChannel != null) methodChannel.setMethodCallHandler(null);
    if (frameChannel != null) frameChannel.setStreamHandler(null);
    if (session != null) session.release();
    if (photos != null) photos.close();
    methodChannel = null;
    frameChannel = null;
    session = null;
    photos = null;
    frames = null;
  }

  @Override public void onAttachedToActivity(ActivityPluginBinding binding) {
    attachActivity(binding.getActivity());
  }

  @Override public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    attachActivity(binding.getActivity());
  }

  @Override public void onDetachedFromActivityForConfigChanges() { attachActivity(null); }
  @Override public void onDetachedFromActivity() { attachActivity(null); }

  /**
   * Shared by both attach and both detach callbacks; while session is null, before engine attach
   * or after detach, the Activity is ignored.
   */
  private void attachActivity(Activity activity) {
    if (session != null) session.setActivity(activity);
  }
}

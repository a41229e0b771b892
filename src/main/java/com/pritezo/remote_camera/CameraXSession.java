/*
 * Runs one CameraX camera for a Flutter method channel. open stores the settings and binds; bind
 * builds fresh use cases from the current bind set and falls back to smaller sets when binding
 * fails. Capture, recording, flash, torch, zoom and lens calls then act on whatever is bound. The
 * facing, flash, torch and zoom choices survive rebinds and are applied again after each bind,
 * while unbind clears every bound object. Recording replies are held until the recorder reports
 * Start or Finalize, and a move between the back lenses is done by rebinding with a camera filter.
 */
package com.pritezo.remote_camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The plugin's one camera: binds preview, still capture, analysis and, as UseCaseBindPolicy
 * allows, video to the activity's lifecycle, and carries out the channel's calls. Every call
 * arrives on the main thread; analysis frames are copied on the camera executor.
 */
final class CameraXSession {
  /** How long a bound preview may stay idle before video is dropped from the bind set. */
  static final long PREVIEW_IDLE_TIMEOUT_MS = 3000;

  /**
   * Receives each analysis frame through publish; open configures it and close resets it.
   */
  private final AnalysisFramePublisher frames;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Runs only the analyzer. Only release shuts it down.
   */
  private final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
  /**
   * One Runnable instance, so that postDelayed and removeCallbacks name the same object; a fresh
   * method reference each time could not be removed.
   */
  private final Runnable previewIdleCheck = this::checkPreviewIdle;

  private Activity activity;
  private ProcessCameraProvider provider;
  /** The settings of the last open; null before open. */
  private OpenConfig config;
  private boolean front;
  /**
   * The set bind tries first. bind stores the set that succeeded, so later binds start from it
   * rather than from the larger initial set.
   */
  private UseCaseBindPolicy.Set bindSet = UseCaseBindPolicy.initial();
  private PreviewView.ScaleType scaleType = PreviewView.ScaleType.FIT_CENTER;

  /**
   * Everything from here to surfaceView is set by bind or buildUseCases and cleared by unbind.
   */
  private Camera camera;
  private String cameraId;
  private Preview preview;
  private ImageCapture imageCapture;
  private ImageAnalysis analysis;
  private VideoCapture<Recorder> videoCapture;
  /**
   * The view given by attachPreviewView. It can differ from surfaceView when it was attached after
   * the last bind.
   */
  private PreviewView previewView;
  /** The view whose surface provider the bound preview has. */
  private PreviewView surfaceView;

  /**
   * Kept here so that each ImageCapture built by buildUseCases starts with the chosen mode.
   */
  private int flashMode = ImageCapture.FLASH_MODE_OFF;
  private boolean torch;
  /**
   * The zoom the caller asked for, in display terms. It is stored even while unbound and applied
   * again after every bind.
   */
  private double displayZoom = 1.0;
  private TrustedZoomRange zoomRange;
  private UltraWideZoomPolicy.Plan zoomPlan;
  /**
   * With a zoom plan, this picks which back camera id the selector keeps.
   */
  private boolean onUltraWide;

  private Recording recording;
  private String pendingVideoPath;
  /**
   * Pending replies of startRecording and stopRecording, answered in onVideoEvent.
   */
  private MethodChannel.Result startResult;
  private MethodChannel.Result stopResult;

  CameraXSession(AnalysisFramePublisher frames) {
    this.frames = frames;
  }

  /**
   * The settings of one open call, read again by buildUseCases on every bind attempt.
   */
  private static final class OpenConfig {
    final String quality;
    final int photoWidth;
    final int photoHeight;
    final String photoAspectRatio;
    final String photoCaptureMode;
    final String previewAspectRatio;
    final int previewMaxLongEdge;

    OpenConfig(String quality, int photoWidth, int photoHeight, String photoAspectRatio,
        String photoCaptureMode, String previewAspectRatio, int previewMaxLongEdge) {
      this.quality = quality;
      this.photoWidth = photoWidth;
      this.photoHeight = photoHeight;
      this.photoAspectRatio = photoAspectRatio;
      this.photoCaptureMode = photoCaptureMode;
      this.previewAspectRatio = previewAspectRatio;
      this.previewMaxLongEdge = previewMaxLongEdge;
    }
  }

  /**
   * The old activity's binding is dropped before the switch. A new activity is bound only when
   * open has already stored a config; null just detaches.
   */
  void setActivity(Activity activity) {
    if (this.activity == activity) return;
    if (this.activity != null) unbind();
    this.activity = activity;
    RemoteCameraLog.i("session activity " + (activity == null ? "detached" : "attached"));
    if (activity != null && config != null) withProvider(null, this::bind);
  }

  void open(boolean front, String quality, int photoWidth, int photoHeight,
      String photoAspectRatio, String photoCaptureMode, String previewAspectRatio,
      String previewScaleType, int previewThrottleMs, boolean previewApplyCropRect,
      int previewMaxLongEdge, MethodChannel.Result result) {
    // Each failed check replies with its own code and returns before any state changes.
    if (activity == null) {
      result.error("noActivity", "no activity attached", null);
      return;
    }
    if (!(activity instanceof LifecycleOwner)) {
      result.error("noLifecycle", "the activity is not a LifecycleOwner", null);
      return;
    }
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      result.error("permissionDenied", "camera permission not granted", null);
      return;
    }
    config = new OpenConfig(quality, photoWidth, photoHeight, photoAspectRatio,
        photoCaptureMode, previewAspectRatio, previewMaxLongEdge);
    this.front = front;
    scaleType = scaleType(previewScaleType);
    if (previewView != null) previewView.setScaleType(scaleType);
    // Back to the initial set, so a smaller set left by close or by the idle fallback does not
    // carry into a new open.
    bindSet = UseCaseBindPolicy.initial();
    resetZoom();
    frames.configure(previewThrottleMs, previewApplyCropRect);
    RemoteCameraLog.i("session open front=" + front + " quality=" + quality
        + " photo=" + photoWidth + "x" + photoHeight + " " + photoAspectRatio
        + " preview=" + previewAspectRatio + " maxLongEdge=" + previewMaxLongEdge);
    // The reply is sent after binding, once the provider is available.
    withProvider(result, () -> replyBound(result));
  }

  /**
   * Replies with the saved file's path, or with captureFailed; the reply comes on the main
   * executor.
   */
  void takePicture(MethodChannel.Result result) {
    ImageCapture capture = imageCapture;
    if (capture == null || activity == null) {
      result.error("notOpen", "camera not open", null);
      return;
    }
    // The name is the one deleteCapturedPhoto accepts.
    final File file = new File(activity.getCacheDir(),
        "remote_camera_" + System.currentTimeMillis() + ".jpg");
    capture.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), mainExecutor(),
        new ImageCapture.OnImageSavedCallback() {
          @Override
          public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
            RemoteCameraLog.i("takePicture saved bytes=" + file.length());
            result.success(file.getPath());
          }

          @Override
          public void onError(ImageCaptureException exception) {
            RemoteCameraLog.e("takePicture failed code=" + exception.getImageCaptureError(),
                exception);
            // Removes a partly written file, so a failed capture leaves nothing in the cache.
            file.delete();
            result.error("captureFailed", exception.getMessage(), null);
          }
        });
  }

  /**
   * Only one recording at a time, and only when the bind set included video. The reply is held in
   * startResult until the Start or Finalize event.
   */
  void startRecording(boolean enableAudio, MethodChannel.Result result) {
    if (recording != null) {
      result.error("alreadyRecording", "a recording is running", null);
      return;
    }
    if (videoCapture == null || activity == null) {
      result.error("videoUnavailable", "video is not bound", null);
      return;
    }
    File file = new File(activity.getCacheDir(),
        "remote_camera_video_" + System.currentTimeMillis() + ".mp4");
    // Kept as a fallback for finding the output when the Finalize event gives no file URI.
    pendingVideoPath = file.getPath();
    PendingRecording pending = videoCapture.getOutput().prepareRecording(
        activity, new FileOutputOptions.Builder(file).build());
    // Without RECORD_AUDIO the recording still starts, only without audio and with a warning.
    if (enableAudio) {
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) {
        pending = pending.withAudioEnabled();
      } else {
        RemoteCameraLog.w("startRecording without audio: RECORD_AUDIO not granted");
      }
    }
    startResult = result;
    recording = pending.start(mainExecutor(), this::onVideoEvent);
  }

  /**
   * The reply waits for the Finalize event. A second stop while one is pending is refused.
   */
  void stopRecording(MethodChannel.Result result) {
    if (recording == null) {
      result.error("notRecording", "no recording is running", null);
      return;
    }
    if (stopResult != null) {
      result.error("notRecording", "the recording is already stopping", null);
      return;
    }
    stopResult = result;
    recording.stop();
  }

  /**
   * Start answers the pending start. Finalize ends the recording, then keeps or deletes the file
   * and answers both pending calls. A start still pending at Finalize never saw Start, so it gets
   * an error. Other events are ignored.
   */
  private void onVideoEvent(VideoRecordEvent event) {
    if (event instanceof VideoRecordEvent.Start) {
      RemoteCameraLog.i("recording started");
      if (startResult != null) startResult.success(null);
      startResult = null;
      return;
    }
    if (!(event instanceof VideoRecordEvent.Finalize)) return;
    VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
    recording = null;
    File output = VideoFinalizePolicy.resolveOutputFile(
        fileOf(finalize.getOutputResults().getOutputUri()), pendingVideoPath);
    long size = output == null ? 0L : output.length();
    boolean keep = VideoFinalizePolicy.shouldKeepFile(finalize.getError(), size);
    RemoteCameraLog.i("recording finalized error=" + finalize.getError() + " bytes=" + size
        + " keep=" + keep);
    if (!keep && output != null) output.delete();
    pendingVideoPath = null;
    // Both pending replies are taken and cleared before either is answered, so each is answered at
    // most once.
    MethodChannel.Result failedStart = startResult;
    MethodChannel.Result stop = stopResult;
    startResult = null;
    stopResult = null;
    if (failedStart != null) {
      failedStart.error("recordingFailed", "recording error " + finalize.getError(), null);
    }
    if (stop != null) {
      if (keep) {
        stop.success(output.getPath());
      } else {
        stop.error("recordingFailed", "recording error " + finalize.getError(), null);
      }
    }
  }

  /**
   * Only a file URI with a path gives a File; any other scheme or null gives null, which leaves
   * the choice to pendingVideoPath.
   */
  private static File fileOf(Uri uri) {
    return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null
        ? new File(uri.getPath()) : null;
  }

  /**
   * "on" and "always" both mean ON; any other value turns the flash off. The mode is kept for the
   * next bind as well.
   */
  void setFlash(String mode) {
    switch (mode) {
      case "auto":
        flashMode = ImageCapture.FLASH_MODE_AUTO;
        break;
      case "on":
      case "always":
        flashMode = ImageCapture.FLASH_MODE_ON;
        break;
      default:
        flashMode = ImageCapture.FLASH_MODE_OFF;
        break;
    }
    if (imageCapture != null) imageCapture.setFlashMode(flashMode);
  }

  void setTorch(boolean on) {
    torch = on;
    applyTorch();
  }

  /**
   * Does nothing without a bound camera or a flash unit; torch stays stored, so bind applies it
   * later. A failure is only logged.
   */
  private void applyTorch() {
    Camera current = camera;
    if (current == null || !current.getCameraInfo().hasFlashUnit()) return;
    ListenableFuture<Void> done = current.getCameraControl().enableTorch(torch);
    logFailure(done, "torch");
  }

  /** The display zoom range, {min, max}, or null while no trusted reading exists. */
  Map<String, Object> zoomRange() {
    refreshZoomRange();
    float min;
    float max;
    // The plan's display range, which spans both back lenses, wins over the single camera's range.
    if (zoomPlan != null) {
      min = zoomPlan.displayMin;
      max = zoomPlan.displayMax;
    } else if (zoomRange != null) {
      min = zoomRange.min;
      max = zoomRange.max;
    } else {
      return null;
    }
    Map<String, Object> range = new HashMap<>();
    range.put("min", (double) min);
    range.put("max", (double) max);
    return range;
  }

  /**
   * A lens change is made only while no recording runs; during a recording the zoom stays on the
   * current lens.
   */
  void setZoom(double zoom) {
    displayZoom = zoom;
    if (camera == null) return;
    refreshZoomRange();
    // Moving between the main and ultra-wide lenses is a rebind, which would end a recording.
    if (zoomPlan != null && recording == null
        && zoomPlan.useUltraWide(zoom) != onUltraWide) {
      onUltraWide = !onUltraWide;
      RemoteCameraLog.i("zoom switches to " + (onUltraWide ? "ultra-wide" : "main") + " lens");
      bind();
      return;
    }
    applyZoom();
  }

  /**
   * Without a plan the request is clamped into the trusted range: with range 1 to 8, a request of
   * 10 sets 8 and 0.5 sets 1. Without any range nothing is applied.
   */
  private void applyZoom() {
    Camera current = camera;
    if (current == null) return;
    float ratio;
    if (zoomPlan != null) {
      ratio = zoomPlan.cameraZoom(displayZoom, onUltraWide);
    } else if (zoomRange != null) {
      ratio = (float) Math.max(zoomRange.min, Math.min(zoomRange.max, displayZoom));
    } else {
      return;
    }
    logFailure(current.getCameraControl().setZoomRatio(ratio), "zoom");
  }

  /**
   * Reads the main camera's zoom state into the trusted range, and on the back camera the
   * ultra-wide plan. A 1x-1x reading is trusted only once the preview streams.
   */
  private void refreshZoomRange() {
    Camera current = camera;
    // While the ultra-wide camera is bound, its zoom state is not the main camera's, so the stored
    // main range is kept unchanged.
    if (current == null || onUltraWide) return;
    ZoomState state = current.getCameraInfo().getZoomState().getValue();
    if (state == null) return;
    zoomRange = TrustedZoomRange.resolve(
        state.getMinZoomRatio(), state.getMaxZoomRatio(), zoomRange, previewLive());
    // The front camera never gets a plan, and there is none without a trusted range.
    zoomPlan = zoomRange == null || front ? null
        : UltraWideZoomPolicy.resolve(backLenses(), cameraId, zoomRange.min, zoomRange.max);
  }

  /**
   * Lists each back camera with its focal lengths (empty when none are reported) and whether it
   * declares the logical multi-camera capability. It needs provider to be set.
   */
  private List<UltraWideZoomPolicy.Lens> backLenses() {
    List<UltraWideZoomPolicy.Lens> lenses = new ArrayList<>();
    for (CameraInfo info : provider.getAvailableCameraInfos()) {
      if (info.getLensFacing() != CameraSelector.LENS_FACING_BACK) continue;
      Camera2CameraInfo camera2 = Camera2CameraInfo.from(info);
      float[] focals = camera2.getCameraCharacteristic(
          CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
      int[] capabilities = camera2.getCameraCharacteristic(
          CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
      boolean logical = false;
      if (capabilities != null) {
        for (int capability : capabilities) {
          logical |= capability
              == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA;
        }
      }
      lenses.add(UltraWideZoomPolicy.Lens.fromFocals(
          camera2.getCameraId(), focals == null ? new float[0] : focals, logical));
    }
    return lenses;
  }

  /**
   * The zoom is reset because the new camera has its own range. The bind keeps the current bind
   * set.
   */
  void switchLens(boolean front, MethodChannel.Result result) {
    if (config == null || activity == null) {
      result.error("notOpen", "camera not open", null);
      return;
    }
    this.front = front;
    resetZoom();
    withProvider(result, () -> replyBound(result));
  }

  /** Binds again when the camera, the provider or the preview's surface is missing. */
  void ensureBound() {
    if (config == null || activity == null) return;
    // True when there is no view to feed, or when the bound preview already feeds the current
    // view.
    boolean surfaceAttached = previewView == null || surfaceView == previewView;
    if (PreviewAttachPolicy.needsRebind(camera != null, provider != null, surfaceAttached)) {
      withProvider(null, this::bind);
    }
  }

  /**
   * Ends a running recording and releases the camera. The settings stay, so ensureBound can
   * bind again, with the smaller set UseCaseBindPolicy gives after a close.
   */
  void close() {
    // Asks the recorder to stop; the reply to a pending stop comes from the Finalize event. Flash
    // mode and zoom stay set, only the torch is turned off.
    if (recording != null) recording.stop();
    unbind();
    torch = false;
    bindSet = UseCaseBindPolicy.afterClose();
    frames.reset();
  }

  /**
   * After this, config is null, so setActivity and ensureBound no longer bind, and the analyzer
   * executor is shut down.
   */
  void release() {
    close();
    config = null;
    activity = null;
    provider = null;
    cameraExecutor.shutdown();
  }

  /**
   * The stored scale type is applied to the new view, then ensureBound rebinds when the policy
   * says the surface is missing.
   */
  void attachPreviewView(PreviewView view) {
    previewView = view;
    view.setScaleType(scaleType);
    ensureBound();
  }

  /**
   * When the view was feeding the bound preview, its surface provider is removed and the idle
   * check stops, because nothing can stream any more.
   */
  void detachPreviewView(PreviewView view) {
    if (previewView == view) previewView = null;
    if (surfaceView == view) {
      if (preview != null) preview.setSurfaceProvider(null);
      surfaceView = null;
      main.removeCallbacks(previewIdleCheck);
    }
  }

  PreviewView.ScaleType previewScaleTypeOrDefault() {
    return scaleType;
  }

  /**
   * Runs then at once when the provider is cached. Otherwise it fetches the provider once and
   * caches it on the main executor. On failure the error goes to result; callers passing null get
   * a log line only.
   */
  private void withProvider(MethodChannel.Result result, Runnable then) {
    if (provider != null) {
      then.run();
      return;
    }
    final ListenableFuture<ProcessCameraProvider> future =
        ProcessCameraProvider.getInstance(activity);
    future.addListener(() -> {
      try {
        provider = future.get();
      } catch (Exception error) {
        RemoteCameraLog.e("camera provider unavailable", error);
        if (result != null) result.error("cameraUnavailable", error.toString(), null);
        return;
      }
      then.run();
    }, mainExecutor());
  }

  private void replyBound(MethodChannel.Result result) {
    if (bind()) {
      result.success(null);
    } else {
      result.error("bindFailed", "no camera could be bound", null);
    }
  }

  /**
   * Binds the use cases of the bind set to the selected camera. A failed bind retries with the
   * smaller set that UseCaseBindPolicy gives, until there is none.
   */
  private boolean bind() {
    // Fails at once without a provider, a config or a LifecycleOwner activity.
    if (provider == null || config == null || !(activity instanceof LifecycleOwner)) return false;
    // Clears the previous binding and pending idle check before the new attempt.
    unbind();
    CameraSelector selector = selector();
    // Each failed attempt moves to the policy's fallback set. When the fallback is null the loop
    // ends with camera still null.
    for (UseCaseBindPolicy.Set set = bindSet; set != null;
        set = UseCaseBindPolicy.fallbackAfterBindFailure(set)) {
      List<UseCase> useCases = buildUseCases(set);
      try {
        camera = provider.bindToLifecycle(
            (LifecycleOwner) activity, selector, useCases.toArray(new UseCase[0]));
        bindSet = set;
        break;
      } catch (IllegalArgumentException | IllegalStateException error) {
        RemoteCameraLog.w("bind " + set + " failed: " + error.getMessage());
        // Clears the use cases of the failed attempt, including the analyzer, before the next set
        // is tried.
        unbind();
      }
    }
    if (camera == null) return false;
    // Recorded so the zoom plan can tell which back camera is bound.
    cameraId = Camera2CameraInfo.from(camera.getCameraInfo()).getCameraId();
    RemoteCameraLog.i("bound camera=" + cameraId + " set=" + bindSet
        + " surface=" + (surfaceView != null));
    applyTorch();
    // Read before applyZoom, so the zoom is set against the new camera's range and not the
    // previous one's.
    refreshZoomRange();
    applyZoom();
    // The idle check runs only when video is bound and the preview has a view to stream to.
    if (videoCapture != null && surfaceView != null) {
      main.postDelayed(previewIdleCheck, PREVIEW_IDLE_TIMEOUT_MS);
    }
    return true;
  }

  private List<UseCase> buildUseCases(UseCaseBindPolicy.Set set) {
    OpenConfig open = config;
    int previewRatio = aspectRatio(open.previewAspectRatio, AspectRatio.RATIO_4_3);
    preview = new Preview.Builder().setTargetAspectRatio(previewRatio).build();
    // Records which view received the surface provider; null when no view is attached yet.
    surfaceView = previewView;
    if (previewView != null) preview.setSurfaceProvider(previewView.getSurfaceProvider());

    ImageCapture.Builder photo = new ImageCapture.Builder()
        .setCaptureMode("minimizeLatency".equals(open.photoCaptureMode)
            ? ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
            : ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
        .setFlashMode(flashMode);
    // An explicit resolution wins over the aspect ratio; "auto" leaves CameraX's default.
    if (open.photoWidth > 0 && open.photoHeight > 0) {
      photo.setTargetResolution(new Size(open.photoWidth, open.photoHeight));
    } else if (!"auto".equals(open.photoAspectRatio)) {
      photo.setTargetAspectRatio(aspectRatio(open.photoAspectRatio, AspectRatio.RATIO_4_3));
    }
    imageCapture = photo.build();

    // Analysis frames are small: the long edge is previewMaxLongEdge, the short one follows the
    // preview's aspect ratio, in portrait.
    int longEdge = open.previewMaxLongEdge > 0 ? open.previewMaxLongEdge : 240;
    int shortEdge = previewRatio == AspectRatio.RATIO_16_9 ? longEdge * 9 / 16 : longEdge * 3 / 4;
    analysis = new ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setTargetResolution(new Size(shortEdge, longEdge))
        .build();
    analysis.setAnalyzer(cameraExecutor, frames::publish);

    List<UseCase> useCases = new ArrayList<>();
    useCases.add(preview);
    useCases.add(imageCapture);
    useCases.add(analysis);
    // Without video in the set, videoCapture stays null, and startRecording refuses with
    // videoUnavailable.
    if (UseCaseBindPolicy.includeVideo(set)) {
      Recorder recorder = new Recorder.Builder()
          .setQualitySelector(QualitySelector.from(videoQuality(open.quality)))
          .build();
      videoCapture = VideoCapture.withOutput(recorder);
      useCases.add(videoCapture);
    } else {
      videoCapture = null;
    }
    return useCases;
  }

  /**
   * Front and plain back use the default selectors. With a plan, the filter keeps only the camera
   * whose id is the main or ultra-wide id, as onUltraWide picks.
   */
  private CameraSelector selector() {
    if (front) return CameraSelector.DEFAULT_FRONT_CAMERA;
    if (zoomPlan == null) return CameraSelector.DEFAULT_BACK_CAMERA;
    final String id = onUltraWide ? zoomPlan.ultraWideId : zoomPlan.mainId;
    return new CameraSelector.Builder()
        .addCameraFilter(infos -> {
          List<CameraInfo> match = new ArrayList<>();
          for (CameraInfo info : infos) {
            if (id.equals(Camera2CameraInfo.from(info).getCameraId())) match.add(info);
          }
          return match;
        })
        .build();
  }

  private void unbind() {
    // Removed first, so a pending idle check cannot run against a half-cleared binding.
    main.removeCallbacks(previewIdleCheck);
    if (analysis != null) analysis.clearAnalyzer();
    if (provider != null) provider.unbindAll();
    camera = null;
    preview = null;
    imageCapture = null;
    analysis = null;
    videoCapture = null;
    surfaceView = null;
  }

  /**
   * Some devices keep the preview idle while video is bound: after the timeout the bind set
   * drops video, unless a recording runs.
   */
  private void checkPreviewIdle() {
    // A running recording is never interrupted by this fallback.
    if (camera == null || recording != null) return;
    if (!UseCaseBindPolicy.shouldDropVideoAfterPreviewIdle(videoCapture != null, previewLive())) {
      return;
    }
    UseCaseBindPolicy.Set smaller = UseCaseBindPolicy.fallbackAfterPreviewIdle(bindSet);
    // A null set means there is nothing smaller to bind, so the current binding stays.
    if (smaller == null) return;
    RemoteCameraLog.w("preview idle with video bound: binding " + smaller);
    bindSet = smaller;
    bind();
  }

  /**
   * Live only when the view that has the bound preview's surface reports STREAMING.
   */
  private boolean previewLive() {
    PreviewView view = surfaceView;
    return view != null
        && view.getPreviewStreamState().getValue() == PreviewView.StreamState.STREAMING;
  }

  private void resetZoom() {
    displayZoom = 1.0;
    zoomRange = null;
    zoomPlan = null;
    onUltraWide = false;
  }

  private Executor mainExecutor() {
    // Needs a non-null activity.
    return ContextCompat.getMainExecutor(activity);
  }

  /**
   * The listener runs on whichever thread completes the future; a failure is only logged, never
   * sent to the channel.
   */
  private static void logFailure(ListenableFuture<Void> future, String what) {
    future.addListener(() -> {
      try {
        future.get();
      } catch (Exception error) {
        RemoteCameraLog.w(what + " failed: " + error.getMessage());
      }
    }, Runnable::run);
  }

  /**
   * Any value other than "16_9" or "4_3", null included, gives the fallback.
   */
  private static int aspectRatio(String value, int fallback) {
    if ("16_9".equals(value)) return AspectRatio.RATIO_16_9;
    if ("4_3".equals(value)) return AspectRatio.RATIO_4_3;
    return fallback;
  }

  private static PreviewView.ScaleType scaleType(String value) {
    switch (value) {
      case "fillStart": return PreviewView.ScaleType.FILL_START;
      case "fillCenter": return PreviewView.ScaleType.FILL_CENTER;
      case "fillEnd": return PreviewView.ScaleType.FILL_END;
      case "fitStart": return PreviewView.ScaleType.FIT_START;
      case "fitEnd": return PreviewView.ScaleType.FIT_END;
      default: return PreviewView.ScaleType.FIT_CENTER;
    }
  }

  /** The quality names follow Flutter's resolution presets. */
  private static Quality videoQuality(String value) {
    switch (value) {
      case "low": return Quality.LOWEST;
      case "medium": return Quality.SD;
      case "high": return Quality.HD;
      case "ultraHigh": return Quality.UHD;
      case "max": return Quality.HIGHEST;
      // Any other name, for example "veryHigh", gives FHD.
      default: return Quality.FHD;
    }
  }
}

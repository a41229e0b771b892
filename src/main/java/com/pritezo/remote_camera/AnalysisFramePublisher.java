package com.pritezo.remote_camera;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.camera.core.ImageProxy;

import io.flutter.plugin.common.EventChannel;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Copies analysis frames on the camera executor, delivers them on the main
// thread, throttles by time and keeps only the latest undelivered frame.
final class AnalysisFramePublisher implements EventChannel.StreamHandler {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private volatile EventChannel.EventSink sink;
  /**
   * Bumped by reset; a frame copied under an older generation is discarded instead of delivered.
   */
  private long generation;
  /**
   * Only the newest undelivered frame is kept; a newer one replaces it before the main thread
   * runs.
   */
  private Map<String, Object> pending;
  /**
   * Keeps at most one deliver runnable queued on the main looper.
   */
  private boolean deliveryScheduled;

  // Minimum interval between published frames, and whether the image crop
  // rect is applied to the copied planes.
  private volatile long throttleMs = 50;
  private volatile boolean applyCropRect = true;

  /**
   * Long.MIN_VALUE means no frame yet, so the first frame always passes the throttle and now -
   * lastFrameAt is never computed from it.
   */
  private long lastFrameAt = Long.MIN_VALUE;

  // Cheap diagnostics (no per-frame logging) to confirm frames flow in the field.
  private long frames;
  private long skipped;
  private long lastHeartbeatAt;

  void configure(long throttleMs, boolean applyCropRect) {
    this.throttleMs = Math.max(0, throttleMs);
    this.applyCropRect = applyCropRect;
    RemoteCameraLog.i("analysis configure throttleMs=" + this.throttleMs
        + " crop=" + this.applyCropRect);
  }

  private final Runnable deliver = () -> {
    Map<String, Object> frame;
    synchronized (this) {
      frame = pending;
      pending = null;
      deliveryScheduled = false;
    }
    EventChannel.EventSink target = sink;
    if (target != null && frame != null) {
      // Ownership follows this single host callback. Nothing else may retain
      // or mutate the byte lists after this point.
      target.success(frame);
    }
  };

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    RemoteCameraLog.i("analysis listen sink attached");
    // Reset before attaching the new sink so nothing queued for a previous listener reaches it.
    reset();
    sink = events;
  }

  @Override
  public void onCancel(Object arguments) {
    RemoteCameraLog.i("analysis listen sink cancelled frames=" + frames);
    sink = null;
    reset();
  }

  void publish(ImageProxy image) {
    EventChannel.EventSink activeSink = sink;
    if (activeSink == null) {
      // Every exit path must close the image, or the analyzer receives no further frames.
      image.close();
      return;
    }

    long capturedGeneration;
    synchronized (this) {
      long now = SystemClock.elapsedRealtime();
      long interval = throttleMs;
      if (interval > 0 && lastFrameAt != Long.MIN_VALUE
          && now - lastFrameAt < interval) {
        skipped += 1;
        image.close();
        return; // drop before copying the planes
      }
      // Stamped when a frame is accepted, so the interval runs between published frames;
      // throttleMs 0 disables the check.
      lastFrameAt = now;
      capturedGeneration = generation;
    }

    Rect crop;
    if (applyCropRect) {
      crop = new Rect(image.getCropRect());
      // YUV420 chroma planes are subsampled by two, so the crop is aligned
      // to even pixels.
      crop.left = (crop.left + 1) & ~1;
      crop.top = (crop.top + 1) & ~1;
      crop.right &= ~1;
      crop.bottom &= ~1;
    } else {
      crop = new Rect(0, 0, image.getWidth(), image.getHeight());
    }
    int width = crop.width();
    int height = crop.height();
    // Copy while the analyzer still owns the ImageProxy, then release it
    // before enqueueing.
    List<Map<String, Object>> planes;
    try {
      planes = copyPlanes(image, crop);
    } finally {
      image.close();
    }
    frames += 1;
    long now = SystemClock.elapsedRealtime();
    // Heartbeat instead of per-frame logging: a single compact line at most
    // every 2s proves pixels are flowing to the host.
    if (frames == 1) {
      RemoteCameraLog.i("analysis first frame " + width + "x" + height + " planes="
          + planes.size() + " throttleMs=" + throttleMs
          + " crop=" + applyCropRect);
    } else if (now - lastHeartbeatAt >= 2000) {
      lastHeartbeatAt = now;
      RemoteCameraLog.i("analysis heartbeat n=" + frames + " skip=" + skipped
          + " " + width + "x" + height + " throttleMs=" + throttleMs
          + " crop=" + applyCropRect);
    }

    Map<String, Object> frame = new HashMap<>();
    frame.put("width", width);
    frame.put("height", height);
    frame.put("planes", planes);

    synchronized (this) {
      // A reset or sink change during the copy makes this frame stale.
      if (capturedGeneration != generation || sink != activeSink) {
        return;
      }
      pending = frame;
      if (!deliveryScheduled) {
        deliveryScheduled = true;
        mainHandler.post(deliver);
      }
    }
  }

  private static List<Map<String, Object>> copyPlanes(ImageProxy image, Rect crop) {
    List<Map<String, Object>> planes = new ArrayList<>();
    int planeIndex = 0;
    for (ImageProxy.PlaneProxy source : image.getPlanes()) {
      // Uncropped frames are copied whole with the source strides; cropped ones are packed
      // tightly, one byte per pixel.
      if (crop.left == 0 && crop.top == 0
          && crop.width() == image.getWidth() && crop.height() == image.getHeight()) {
        ByteBuffer buffer = source.getBuffer().duplicate();
        ((Buffer) buffer).rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        Map<String, Object> plane = new HashMap<>();
        plane.put("bytes", bytes);
        plane.put("bytesPerRow", source.getRowStride());
        plane.put("bytesPerPixel", source.getPixelStride());
        planes.add(plane);
        planeIndex += 1;
        continue;
      }
      // The luma plane is full size, chroma planes are half size.
      int subsampling = planeIndex == 0 ? 1 : 2;
      int sourceX = crop.left / subsampling;
      int sourceY = crop.top / subsampling;
      int width = crop.width() / subsampling;
      int height = crop.height() / subsampling;
      ByteBuffer buffer = source.getBuffer().duplicate();
      byte[] bytes = new byte[width * height];
      // Start byte of the crop: sourceY row strides plus sourceX pixel strides.
      int offset = sourceY * source.getRowStride() + sourceX * source.getPixelStride();
      for (int row = 0; row < height; row += 1) {
        int rowOffset = offset + row * source.getRowStride();
        for (int col = 0; col < width; col += 1) {
          bytes[row * width + col] =
              buffer.get(rowOffset + col * source.getPixelStride());
        }
      }
      Map<String, Object> plane = new HashMap<>();
      plane.put("bytes", bytes);
      plane.put("bytesPerRow", width);
      plane.put("bytesPerPixel", 1);
      planes.add(plane);
      planeIndex += 1;
    }
    return planes;
  }

  synchronized void reset() {
    generation += 1;
    pending = null;
    deliveryScheduled = false;
    lastFrameAt = Long.MIN_VALUE;
    // Drops a posted delivery so a stale frame cannot follow a new listener.
    mainHandler.removeCallbacks(deliver);
    frames = 0;
    skipped = 0;
    lastHeartbeatAt = 0;
  }
}

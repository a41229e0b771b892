package com.pritezo.remote_camera;

/**
 * Pure rules for which CameraX use cases to bind, and when to fall back to a
 * smaller bind set.
 */
final class UseCaseBindPolicy {
  enum Set {
    /** All use cases, including video. */
    FULL,
    /** All use cases except video. */
    WITHOUT_VIDEO,
  }

  private UseCaseBindPolicy() {}

  /**
   * Binding starts with every use case, including video.
   */
  static Set initial() {
    return Set.FULL;
  }

  /** Bind set to use after the session is closed. */
  static Set afterClose() {
    return Set.WITHOUT_VIDEO;
  }

  static boolean includeVideo(Set bind) {
    return bind == Set.FULL;
  }

  /**
   * Returns the smaller bind set to try after a bind failure, or null if
   * already at the smallest set.
   */
  static Set fallbackAfterBindFailure(Set bind) {
    // Both fallbacks only drop video. WITHOUT_VIDEO is the floor, and null means there is nothing
    // smaller to retry.
    if (bind == Set.FULL) {
      return Set.WITHOUT_VIDEO;
    }
    return null;
  }

  /**
   * Returns the smaller bind set to try when the preview stays idle, or null
   * if already at the smallest set.
   */
  static Set fallbackAfterPreviewIdle(Set bind) {
    if (bind == Set.FULL) {
      return Set.WITHOUT_VIDEO;
    }
    return null;
  }

  /**
   * Video is dropped only when it is bound and the preview is not live.
   */
  static boolean shouldDropVideoAfterPreviewIdle(boolean videoBound, boolean previewLive) {
    return videoBound && !previewLive;
  }
}

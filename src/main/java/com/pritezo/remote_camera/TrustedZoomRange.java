/*
 * Immutable min and max zoom pair, where resolve picks which range to keep as new ones arrive: an
 * inverted range or a 1 to 1 placeholder keeps the last range, and so does a range starting below
 * 1 with a max of at most 1 arriving after a last range whose max was above 1. Comparisons allow
 * 0.001 of slack.
 */
package com.pritezo.remote_camera;

final class TrustedZoomRange {
  final float min;
  final float max;

  TrustedZoomRange(float min, float max) {
    this.min = min;
    this.max = max;
  }

  static boolean isPlaceholder(float min, float max) {
    return nearly(min, 1f) && nearly(max, 1f);
  }

  static TrustedZoomRange resolve(
      float min,
      float max,
      TrustedZoomRange last,
      boolean allowTrustedPlaceholder) {
    if (max + 0.001f < min) {
      return last;
    }
    if (isPlaceholder(min, max)) {
      if (last != null) return last;
      // With no earlier range, 1 to 1 is returned only when the caller allows it; otherwise null.
      return allowTrustedPlaceholder ? new TrustedZoomRange(1f, 1f) : null;
    }
    // Preserve real range
    if (last != null
        && last.max > 1.001f
        && max <= 1.001f
        && min < 0.999f) {
      return last;
    }
    return new TrustedZoomRange(min, max);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TrustedZoomRange)) return false;
    TrustedZoomRange other = (TrustedZoomRange) o;
    return nearly(min, other.min) && nearly(max, other.max);
  }

  @Override
  public int hashCode() {
    return Float.floatToIntBits(min) * 31 + Float.floatToIntBits(max);
  }

  private static boolean nearly(float a, float b) {
    return Math.abs(a - b) < 0.001f;
  }
}

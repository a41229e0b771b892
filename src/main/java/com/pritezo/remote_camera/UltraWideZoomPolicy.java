/*
 * Decides whether a display zoom below 1x should switch to a separate ultra-wide camera, and maps
 * display zoom to the zoom ratio sent to the chosen camera. resolve compares the narrowest
 * physical lens with the main lens focal length; when it is under 0.85 of that, the Plan's display
 * range starts at their ratio rounded to one decimal, floored at 0.3. When the camera itself
 * reports a minimum below 0.999, no switch is planned and its own range is used.
 */
package com.pritezo.remote_camera;

import java.util.List;

final class UltraWideZoomPolicy {
  /**
   * Switch to ultra-wide only when its focal length is below this fraction of
   * the main rear lens focal length.
   */
  private static final float WIDE_ENOUGH = 0.85f;

  static final class Lens {
    final String id;
    final float focalMm;
    /**
     * For a logical lens from fromFocals, its second-smallest distinct focal; otherwise equal to
     * focalMm.
     */
    final float primaryFocalMm;
    final boolean logical;

    Lens(String id, float focalMm, boolean logical) {
      this(id, focalMm, focalMm, logical);
    }

    Lens(String id, float focalMm, float primaryFocalMm, boolean logical) {
      this.id = id;
      this.focalMm = focalMm;
      this.primaryFocalMm = primaryFocalMm;
      this.logical = logical;
    }

    static Lens fromFocals(String id, float[] focals, boolean logical) {
      float narrowest = minPositive(focals);
      // A logical camera lists several focals, for example {2.2, 5.4, 13}, which gives 2.2 as
      // focalMm and 5.4 as primaryFocalMm.
      float primary = logical ? secondMinPositive(focals) : narrowest;
      return new Lens(id, narrowest, primary, logical);
    }
  }

  static final class Plan {
    final float displayMin;
    final float displayMax;
    /// Null when ultra-wide should not be used (not wide enough vs main lens).
    final String ultraWideId;
    final String mainId;

    Plan(float displayMin, float displayMax, String ultraWideId, String mainId) {
      this.displayMin = displayMin;
      this.displayMax = displayMax;
      this.ultraWideId = ultraWideId;
      this.mainId = mainId;
    }

    boolean useUltraWide(double displayZoom) {
      return ultraWideId != null && displayZoom < 0.999999d;
    }

    float cameraZoom(double displayZoom) {
      return cameraZoom(displayZoom, useUltraWide(displayZoom));
    }

    /**
     * On the ultra-wide lens the value is rescaled, so displayMin 0.6 and display 0.9 give 1.5,
     * never below 1; otherwise the display zoom is clamped to displayMin, or 1, up to displayMax.
     */
    float cameraZoom(double displayZoom, boolean useUltraWide) {
      if (useUltraWide && displayMin > 0f) {
        return (float) Math.max(1d, displayZoom / displayMin);
      }
      double floor = displayMin > 0f ? displayMin : 1d;
      double ceil = displayMax > floor ? displayMax : floor;
      return (float) Math.max(floor, Math.min(ceil, displayZoom));
    }
  }

  static Plan resolve(
      List<Lens> lenses, String mainId, float cameraMin, float cameraMax) {
    float max = cameraMax > 0f ? cameraMax : 1f;
    // The bound camera already zooms out by itself, so no lens switch is planned.
    if (cameraMin < 0.999f) {
      return new Plan(cameraMin, max, null, mainId);
    }
    Lens narrowest = null;
    Lens second = null;
    for (Lens lens : lenses) {
      // Logical and zero-focal lenses are skipped; the loop keeps the two smallest focals seen.
      if (lens.logical || lens.focalMm <= 0f) continue;
      if (narrowest == null || lens.focalMm < narrowest.focalMm) {
        second = narrowest;
        narrowest = lens;
      } else if (second == null || lens.focalMm < second.focalMm) {
        second = lens;
      }
    }
    // Main lens focal length: second-narrowest physical lens, else the logical main camera's primary.
    float primary;
    if (second != null) {
      primary = second.focalMm;
    } else {
      Lens main = findById(lenses, mainId);
      if (main != null && main.logical && main.primaryFocalMm > 0f) {
        primary = main.primaryFocalMm;
      } else {
        primary = 0f;
      }
    }
    if (narrowest == null || primary <= 0f
        || narrowest.focalMm >= primary * WIDE_ENOUGH) {
      return new Plan(Math.max(cameraMin, 1f), max, null, mainId);
    }
    // Example: 2.2 mm against 5.4 mm is about 0.407, times 10 rounds to 4, giving 0.4.
    float ultraDisplayMin = Math.round(narrowest.focalMm / primary * 10f) / 10f;
    if (ultraDisplayMin < 0.3f) ultraDisplayMin = 0.3f;
    if (ultraDisplayMin >= 1f) {
      return new Plan(Math.max(cameraMin, 1f), max, null, mainId);
    }
    return new Plan(ultraDisplayMin, max, narrowest.id, mainId);
  }

  private static Lens findById(List<Lens> lenses, String id) {
    for (Lens lens : lenses) {
      if (lens.id.equals(id)) return lens;
    }
    return null;
  }

  static float minPositive(float[] values) {
    float min = Float.MAX_VALUE;
    for (float v : values) {
      if (v > 0f && v < min) min = v;
    }
    // Returns 0 when no value is positive, including for an empty array.
    return min == Float.MAX_VALUE ? 0f : min;
  }

  static float secondMinPositive(float[] values) {
    float min = Float.MAX_VALUE;
    float second = Float.MAX_VALUE;
    for (float v : values) {
      if (v <= 0f) continue;
      if (v < min) {
        second = min;
        min = v;
      } else if (v > min + 0.001f && v < second) {
        second = v;
      }
    }
    if (min == Float.MAX_VALUE) return 0f;
    return second == Float.MAX_VALUE ? min : second;
  }
}

package com.pritezo.wearkit.prototb.util;

/**
 * JNI wrapper around the native encoder in {@code libtscEncoder}.
 */
public final class W30I8Encoder {

  static {
    // The library loads once, when the class is initialized; if it is missing, the first use of
    // this class fails.
    System.loadLibrary("tscEncoder");
  }

  /**
   * Encodes an RGBA picture with the native encoder.
   *
   * @param rgba   Picture data, RGBA byte order, {@code width * height * 4} bytes in length.
   * @param width  Picture width in pixels.
   * @param height Picture height in pixels.
   * @return The encoded picture data.
   * @throws IllegalArgumentException if {@code width} or {@code height} is outside 1..65535, or if
   *     {@code rgba.length} does not equal {@code width * height * 4}.
   * @throws NullPointerException if {@code rgba} is null.
   */
  public static byte[] encode(byte[] rgba, int width, int height) {
    if (rgba == null) {
      throw new NullPointerException("rgba == null");
    }
    if (width < 1 || width > 0xFFFF || height < 1 || height > 0xFFFF) {
      throw new IllegalArgumentException("width and height must be within 1..65535");
    }
    // Long math keeps this check from overflowing: 65535 * 65535 * 4 is 17,179,344,900, far past
    // int range, so an int product could wrap and match a shorter array.
    if ((long) width * (long) height * 4L != rgba.length) {
      throw new IllegalArgumentException("rgba length must equal width * height * 4");
    }
    return nativeEncode(rgba, width, height);
  }

  @SuppressWarnings("SameParameterValue")
  private static native byte[] nativeEncode(byte[] rgba, int width, int height);
}

/*
 * Declares native entry points for an image-based processor, called in the same init, run and
 * release order on one handle.
 */
package com.pritezo.tool.aweis

class AwEisImgJni: AwEisCommonJni() {
  companion object {

    @JvmStatic
    external fun nativeInit(radius: Int,
                            trimRatio: Double,
                            inputWidth: Int, inputHeight: Int,
                            scaleEnable: Int,
                            scaleWidth: Int, scaleHeight: Int,
                            licensePath: String): Long
    /**
     * context must be the handle returned by nativeInit and not yet released.
     */
    @JvmStatic
    external fun nativeRun(context: Long, inputArray: ByteArray, inputFormat: Int, outputArray: ByteArray, outputFormat: Int): Int
    @JvmStatic
    external fun nativeRelease(context: Long): Int

  }
}

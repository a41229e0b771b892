/*
 * Declares native entry points for a gyro-driven frame processor, called as init, then run per
 * frame, then release on one handle.
 */
package com.pritezo.tool.aweis

class AwEisGyroJni: AwEisCommonJni() {
  companion object {

    /**
     * Returns a native handle that nativeRun and nativeRelease take as their context argument.
     */
    @JvmStatic
    external fun nativeInit(inputWidth: Int, inputHeight: Int,
                            outputWidth: Int, outputHeight: Int,
                            scaleEnable: Int,
                            scaleWidth: Int, scaleHeight: Int,
                            cfgPath: String,
                            gyroPath: String,
                            stampPath: String): Long
    @JvmStatic
    external fun nativeRun(context: Long, inputArray: ByteArray, inputFormat: Int, outputArray: ByteArray, outputFormat: Int): Int
    @JvmStatic
    external fun nativeRelease(context: Long): Int

  }
}

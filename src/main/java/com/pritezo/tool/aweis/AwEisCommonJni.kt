/*
 * Loads the aweis_jni native library and declares its cache-path setup call.
 */
package com.pritezo.tool.aweis

open class AwEisCommonJni {
    companion object {
        init {
            System.loadLibrary("aweis_jni")
        }

        @JvmStatic
        external fun nativeInit(cachePath: String)
    }
}

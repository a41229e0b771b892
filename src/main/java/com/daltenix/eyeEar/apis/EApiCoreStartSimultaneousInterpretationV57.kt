/*
 * A lambda ignoring a byte array, string, nullable Int and Boolean.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationV57: (ByteArray, String, Int?, Boolean) -> Unit = { _, _, _, _ -> }

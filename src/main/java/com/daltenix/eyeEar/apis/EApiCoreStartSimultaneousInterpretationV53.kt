/*
 * A lambda that ignores three strings and a nullable Int.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationV53: (String, String, String, Int?) -> Unit = { _, _, _, _ -> }

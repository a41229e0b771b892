/*
 * A lambda that ignores two strings and a nullable Int.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationV55: (String, String, Int?) -> Unit = { _, _, _ -> }

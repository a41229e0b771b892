/*
 * A lambda that ignores five arguments, including a string map.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationV54: (String, Map<String, String>, String, Int?, String) -> Unit =
    { _, _, _, _, _ -> }

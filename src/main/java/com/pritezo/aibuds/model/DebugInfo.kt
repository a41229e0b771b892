/*
 * Groups a type, an event and two string parameters as immutable values.
 */
package com.pritezo.aibuds.model

data class DebugInfo(
    val type: String,
    val event: String,
    val param1:String,
    val param2:String,
)

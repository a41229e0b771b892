/*
 * A model entry with optional icon, type and name.
 */
package com.daltenix.ctc.base

data class LargeModel(
    val icon: String? = null,
    val type: String? = null,
    val name: String? = null,
)

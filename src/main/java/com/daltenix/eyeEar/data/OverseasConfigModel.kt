/*
 * Serializable ak and sn pair, both defaulting to empty strings.
 */
package com.daltenix.eyeEar.data

import kotlinx.serialization.Serializable

/** 海外配置 */
@Serializable
data class OverseasConfigModel(
    val ak: String = "",
    val sn: String = "",
) {
    /**
     * True if either field is empty, not only both.
     */
    fun isEmpty(): Boolean {
        return ak.isEmpty() || sn.isEmpty()
    }
}

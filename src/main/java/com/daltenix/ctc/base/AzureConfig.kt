/*
 * The ak and sn pair; isEmpty is true when either is empty.
 */
package com.daltenix.ctc.base

data class AzureConfig(
    val ak: String = "",
    val sn: String = "",
) {
    fun isEmpty(): Boolean = ak.isEmpty() || sn.isEmpty()
}

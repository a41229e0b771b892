/*
 * Plain data holder for a title, a message and optional CusQrd pairs of tag URL and title.
 */
package com.pritezo.fitcloud.sdk.v2.operation

data class GgUserData(
    val title: String?,
    val msg: String?,
    val cusQrds: List<CusQrd>? = null
) {
    data class CusQrd(
        val tagUrl: String?,
        val tagTitle: String?
    )
}

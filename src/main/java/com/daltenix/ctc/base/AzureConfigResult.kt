/*
 * A reply carrying an Azure API key and area in rows, with code and message.
 */
package com.daltenix.ctc.base

data class AzureConfigResult(
    val code: Int? = null,
    val message: String? = null,
    val rows: Rows? = null,
) {
    data class Rows(
        val azureApiKey: String? = null,
        val area: String? = null,
    )
}

/*
 * Wraps a single address string, and data-class equality compares only that address.
 */
package com.pritezo.aibuds.model

data class EarphoneInfo(
    val address: String,
)

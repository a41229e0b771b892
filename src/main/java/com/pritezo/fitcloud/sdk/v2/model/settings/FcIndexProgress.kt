package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * Used to represent the state change for the index item.
 * @property index The identifier of the index.
 * @property progress Indicates the current progress of the index.
 */
data class FcIndexProgress(
    val index: Int,
    val progress: Int
)

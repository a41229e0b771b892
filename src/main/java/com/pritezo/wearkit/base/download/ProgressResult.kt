package com.pritezo.wearkit.base.download

/**
 * The progress (0-100) of a job that ends with a [result], which the last item (progress 100)
 * carries.
 */
data class ProgressResult<T>(
    val progress: Int,
    val result: T? = null,
)

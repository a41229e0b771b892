package com.pritezo.aikit.pritezo

/**
 * Outcome of a device authorization attempt.
 *
 * @property retryable true when a failed attempt may be retried.
 */
public data class DeviceAuthResult(
    val authorized: Boolean,
    val retryable: Boolean,
    val errCode: Int,
)

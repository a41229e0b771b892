@file:JvmName("MltCloudKitKt")

package com.pritezo.aikit.mltcloud

import com.pritezo.aikit.AiKit

/**
 * Log tags here begin with this prefix; MltCloudKit's TAG becomes "Mlt#Kit".
 */
internal const val TAG_PREFIX = "Mlt#"

/** Strip colons from the MAC address. */
internal fun normalizeMac(macAddress: String): String = macAddress.replace(":", "")

/** Init params are equivalent when their normalized MAC addresses match. */
internal fun areInitParamsEquivalent(a: AiKit.InitParams, b: AiKit.InitParams): Boolean =
    normalizeMac(a.macAddress) == normalizeMac(b.macAddress)

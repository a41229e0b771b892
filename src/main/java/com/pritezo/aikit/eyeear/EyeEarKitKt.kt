/*
 * Holds the shared log tag prefix for this package, giving tags like "Ear#Kit".
 */
package com.pritezo.aikit.eyeear

internal const val TAG_PREFIX = "Ear#"

/*
 * Two Boolean flags compared by value; copy() produces a config with either flag changed.
 */
package com.pritezo.aibuds.model

data class ScreenConfig(val isSupport: Boolean, val isLandscape: Boolean)

/*
 * Names the two AI hosts that PritezoChannelConfig.setEnvironment switches between.
 */
package com.pritezo.aikit.pritezo

public enum class PritezoEnvironment { PRODUCTION, TEST }

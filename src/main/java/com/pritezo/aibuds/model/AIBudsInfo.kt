/*
 * Groups a package name, version string and build number as immutable values.
 */
package com.pritezo.aibuds.model

data class AIBudsInfo(
    val packageName: String,
    val version: String,
    val buildNumber: String
)

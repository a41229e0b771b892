/*
 * Holds the Timber log tag that the network watcher writes under.
 */
package com.pritezo.aikit.mltcloud.internal

internal const val TAG = "Mlt#Asr"

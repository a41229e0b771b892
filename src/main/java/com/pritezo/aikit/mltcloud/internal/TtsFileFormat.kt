/*
 * The formats sniffFormat can report, with PCM as the fallback.
 */
package com.pritezo.aikit.mltcloud.internal

internal enum class TtsFileFormat { PCM, WAV, MP3, OGG }

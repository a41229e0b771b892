/*
 * Folds device info replies into one CaptureConstraints snapshot, keeping the fields set earlier
 * and tracking which info types have arrived since the last reset.
 */
package com.pritezo.aibuds.earphone

class CaptureConstraintsAccumulator {
    private val receivedTypes = mutableSetOf<Byte>()

    var current: CaptureConstraints = CaptureConstraints.defaults()
        private set

    fun reset(): CaptureConstraints {
        receivedTypes.clear()
        current = CaptureConstraints.defaults()
        return current
    }

    /**
     * Returns null and leaves all state unchanged for an unknown type or a payload the parser
     * rejects; otherwise only the matching field is replaced.
     */
    fun apply(infoType: Byte, payload: ByteArray): CaptureConstraints? {
        val next = when (infoType) {
            CaptureConstraintsProtocol.INFO_VIDEO_DURATION_OPTIONS ->
                current.copy(
                    videoDurationOptions = CaptureConstraintsParser.parseDurationsOrNull(payload)
                        ?: return null
                )
            CaptureConstraintsProtocol.INFO_AUDIO_DURATION_OPTIONS ->
                current.copy(
                    audioDurationOptions = CaptureConstraintsParser.parseDurationsOrNull(payload)
                        ?: return null
                )
            CaptureConstraintsProtocol.INFO_CAPTURE_MIN_BATTERY ->
                current.copy(
                    minimumBatteryPercent = CaptureConstraintsParser.parseMinimumBatteryOrNull(payload)
                        ?: return null
                )
            else -> return null
        }
        // isComplete becomes true only once all three types have arrived, and a repeated type does
        // not count twice. For example, after the video and audio replies it stays false, and the
        // battery reply makes it true.
        receivedTypes += infoType
        val complete = CaptureConstraintsProtocol.INFO_TYPES.all(receivedTypes::contains)
        current = next.copy(isComplete = complete)
        return current
    }
}

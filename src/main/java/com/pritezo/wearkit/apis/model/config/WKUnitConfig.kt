package com.pritezo.wearkit.apis.model.config

/**
 * The units the device shows. Length and weight follow [isMetric] unless the config was made with
 * [splitMetric]. [timestampSeconds] is when it was changed (0 unknown), so that the newer of the
 * phone's and the device's copy wins.
 */
data class WKUnitConfig(
    val isLengthMetric: Boolean,
    val isWeightMetric: Boolean,
    val isCentigrade: Boolean,
    val timestampSeconds: Long,
) {
    val isMetric: Boolean get() = isLengthMetric

    companion object {
        fun base(isMetric: Boolean = true, isCentigrade: Boolean = true, timestampSeconds: Long = 0): WKUnitConfig =
            WKUnitConfig(isMetric, isMetric, isCentigrade, timestampSeconds)

        fun splitMetric(
            isLengthMetric: Boolean,
            isWeightMetric: Boolean,
            isCentigrade: Boolean = true,
            timestampSeconds: Long = 0,
        ): WKUnitConfig = WKUnitConfig(isLengthMetric, isWeightMetric, isCentigrade, timestampSeconds)
    }
}

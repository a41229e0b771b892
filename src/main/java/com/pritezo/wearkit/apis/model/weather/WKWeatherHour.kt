/*
 * Hourly weather record with the current temperature; trailing fields default to zero and codeN to
 * -1, and @JvmOverloads lets Java callers drop them from the end.
 */
package com.pritezo.wearkit.apis.model.weather

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

data class WKWeatherHour @JvmOverloads constructor(
    override var timestampSeconds: Long,
    override var code: Int,
    var tempCurrent: Int,
    override var windScale: Int = 0,
    override var ultraviolet: Int = 0,
    override var visibility: Float = 0f,
    override var codeN: Int = -1
) : WKWeatherBase(), ITimestampSeconds

/*
 * Daily weather record with low and high temperatures; codeN defaults to -1, and @JvmOverloads
 * lets Java callers omit it.
 */
package com.pritezo.wearkit.apis.model.weather

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

data class WKWeatherDay @JvmOverloads constructor(
    override var timestampSeconds: Long,
    override var code: Int,
    var tempMin: Int,
    var tempMax: Int,
    override var codeN: Int = -1
) : WKWeatherBase(), ITimestampSeconds

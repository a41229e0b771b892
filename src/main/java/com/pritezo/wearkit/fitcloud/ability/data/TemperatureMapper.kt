/*
 * A stateless RxJava mapper that turns each realtime health result into a TemperatureItem with
 * body and wrist temperatures.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.wearkit.base.model.data.TemperatureItem
import io.reactivex.rxjava3.functions.Function

internal object TemperatureMapper : Function<FcHealthDataResult, TemperatureItem> {
    override fun apply(it: FcHealthDataResult): TemperatureItem {
        // The first argument is always 0L rather than a value taken from the result.
        return TemperatureItem(0L, it.temperatureBody, it.temperatureWrist)
    }
}

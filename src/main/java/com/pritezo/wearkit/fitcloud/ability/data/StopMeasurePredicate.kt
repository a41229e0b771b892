/*
 * A stateless RxJava filter that passes only device messages of type STOP_MEASURE.
 * FcTemperatureAbility uses it to end realtime temperature measurement.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.functions.Predicate

internal object StopMeasurePredicate : Predicate<FcMessageInfo> {
    override fun test(it: FcMessageInfo): Boolean {
        // 4: stop-measure message
        return it.type == FcMessageType.STOP_MEASURE
    }
}

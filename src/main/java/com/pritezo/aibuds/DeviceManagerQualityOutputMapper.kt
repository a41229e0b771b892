/*
 * Tags a created dial output with the quality level it was built for, so each result stays
 * identifiable after the per-level singles are zipped together.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

internal class DeviceManagerQualityOutputMapper(
    private val level: WKDialQuality
) : Function<WKDialStyleAbility.CreateOutput, Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>> {

    override fun apply(output: WKDialStyleAbility.CreateOutput) = Pair(level, output)
}

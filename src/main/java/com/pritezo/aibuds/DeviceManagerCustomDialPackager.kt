/*
 * Merges the device's dial space list with the outputs packed for each quality into the map that
 * is sent back to the caller.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import io.reactivex.rxjava3.functions.BiFunction
import kotlin.Pair

internal object DeviceManagerCustomDialPackager :
    BiFunction<List<WKDialSpace>, List<Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>>, Map<String, Any>> {

    override fun apply(
        spaces: List<WKDialSpace>,
        packed: List<Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>>
    ): Map<String, Any> {
        // Only the first space is used. An empty list reports 0 free bytes.
        val free = spaces.firstOrNull()?.free ?: 0L
        // Each option keeps the order of the packed list, one entry per quality.
        val options = packed.map { (level, output) ->
            DeviceManager.packedOption(level, output)
        }
        return mapOf(
            "freeBytes" to free,
            "options" to options
        )
    }
}

/*
 * Turns the array that Single.zip hands over into a typed list of quality and output pairs, in the
 * order of the zipped sources. An element that is not a Pair throws ClassCastException.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

internal object DeviceManagerAllQualitiesZipper :
    Function<Array<Any?>, List<Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>>> {

    @Suppress("UNCHECKED_CAST")
    override fun apply(array: Array<Any?>): List<Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>> =
        array.map { it as Pair<WKDialQuality, WKDialStyleAbility.CreateOutput> }
}

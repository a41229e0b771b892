/*
 * Builds one dial package per requested quality from a single localized input and joins them into
 * one list. For each level it copies the input with that level, calls createCustom with the shared
 * constraint and tags the output with its level.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.util.dial.DialCreateLocalize
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

internal class DeviceManagerPackAllQualitiesMapper(
    private val levels: List<WKDialQuality>
) : Function<DialCreateLocalize, SingleSource<out List<Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>>>> {

    override fun apply(local: DialCreateLocalize): SingleSource<out List<Pair<WKDialQuality, WKDialStyleAbility.CreateOutput>>> {
        val singles = levels.map { level ->
            val constraint = local.constraint
            val input = DeviceManager.copyLocalizedInput(local.input, level)
            DeviceManager.wearkit.dialStyleAbility.createCustom(constraint, input)
                .map(DeviceManagerQualityOutputMapper(level))
        }
        // Waits for every package and keeps the levels order. If any createCustom fails, the whole
        // result fails. With an empty levels list, RxJava signals NoSuchElementException.
        return Single.zip(singles, DeviceManagerAllQualitiesZipper)
    }
}

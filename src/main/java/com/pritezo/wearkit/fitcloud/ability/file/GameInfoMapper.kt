/*
 * Rx function that turns the device's game spaces into WKGameUIInfo entries, copying gameType and
 * skinNum from each space in order.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.wearkit.apis.model.file.WKGameUIInfo
import io.reactivex.rxjava3.functions.Function

internal object GameInfoMapper : Function<List<FcGameSpace>, List<WKGameUIInfo>> {
    override fun apply(it: List<FcGameSpace>): List<WKGameUIInfo> {
        return toGameInfoList(it)
    }

    private fun toGameInfoList(list: List<FcGameSpace>): List<WKGameUIInfo> {
        return ArrayList<WKGameUIInfo>(list.size).apply {
            for (target in list) {
                // The third argument is true for every entry, whatever the FcGameSpace holds. An
                // empty input gives an empty list.
                add(
                    WKGameUIInfo(
                        target.gameType,
                        target.skinNum,
                        true
                    )
                )
            }
        }
    }
}

/*
 * Rx function that turns the device's game spaces into WKGameUISpace entries. It converts each
 * size to bytes and copies gameType and skinNum, keeping the input order.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.wearkit.apis.model.file.WKGameUISpace
import io.reactivex.rxjava3.functions.Function

internal object GameSpaceMapper : Function<List<FcGameSpace>, List<WKGameUISpace>> {
    override fun apply(it: List<FcGameSpace>): List<WKGameUISpace> {
        return toGameSpaceList(it)
    }

    private fun toGameSpaceList(list: List<FcGameSpace>): List<WKGameUISpace> {
        return ArrayList<WKGameUISpace>(list.size).apply {
            for (space in list) {
                // spaceSize is treated as kilobytes, so a space of 64 becomes 64 * 1024 = 65536
                // bytes. The Long literal makes the product a Long.
                add(
                    WKGameUISpace(
                        space.spaceSize * 1024L/*if space.spaceSize = 1KB = 1024B */,
                        space.gameType, space.skinNum
                    )
                )
            }
        }
    }
}

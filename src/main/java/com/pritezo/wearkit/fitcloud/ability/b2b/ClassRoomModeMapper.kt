/*
 * RxJava mapping function that turns the SDK's classroom-mode record into the app-level model by
 * copying its enabled flag, start, end and repeat fields in that order.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.model.special.FcClassRoomModeInfo
import com.pritezo.wearkit.apis.model.b2b.HsdClassRoomMode

object ClassRoomModeMapper :
    io.reactivex.rxjava3.functions.Function<FcClassRoomModeInfo, HsdClassRoomMode> {
    override fun apply(it: FcClassRoomModeInfo): HsdClassRoomMode {
        return it.toClassRoomMode()
    }

    private fun FcClassRoomModeInfo.toClassRoomMode(): HsdClassRoomMode {
        return HsdClassRoomMode(isEnabled, start, end, repeat)
    }

}

/*
 * Copies the SDK parent-mode record into HsdParentalMode field by field, using the same seven
 * values in the same order that FitcloudHsdAbility.setParentalMode uses to build FcParentModeInfo
 * in the other direction.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.model.special.FcParentModeInfo
import com.pritezo.wearkit.apis.model.b2b.HsdParentalMode

object ParentModeMapper :
    io.reactivex.rxjava3.functions.Function<FcParentModeInfo, HsdParentalMode> {
    override fun apply(it: FcParentModeInfo): HsdParentalMode {
        return it.toParentalMode()
    }

    private fun FcParentModeInfo.toParentalMode(): HsdParentalMode {
        return HsdParentalMode(
            isEnabled,
            timeSettingEnabled,
            enterSettingEnabled,
            alarmSettingEnabled,
            gameDurationEnabled,
            gameStartMinuteOffset,
            gameEndMinuteOffset
        )
    }

}

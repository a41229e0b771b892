/*
 * Immutable value holding parental-mode on/off switches and two integer minute offsets for game
 * start and end.
 */
package com.pritezo.wearkit.apis.model.b2b

data class HsdParentalMode(
    val isEnabled: Boolean,
    val timeSettingEnabled: Boolean,
    val enterSettingEnabled: Boolean,
    val alarmSettingEnabled: Boolean,
    val gameDurationEnabled: Boolean,
    val gameStartMinuteOffset: Int,
    val gameEndMinuteOffset: Int,
)

/*
 * Snapshot of both earphones, with connection, in-case and charging flags plus a battery level for
 * each side, all immutable.
 */
package com.pritezo.aibuds.model

data class EarphoneStateInfo(
    val isLeftEarphoneConnected: Boolean,
    val isRightEarphoneConnected: Boolean,
    val isLeftEarphoneInCase: Boolean,
    val isRightEarphoneInCase: Boolean,
    val isLeftEarphoneCharging: Boolean,
    val isRightEarphoneCharging: Boolean,
    val leftEarphoneBatteryLevel: Int,
    val rightEarphoneBatteryLevel: Int
)

/*
 * Keeps a weekly repeat mask as bit flags, with Monday in bit 0 through Sunday in bit 6, and
 * offers helpers that set, clear or test one day by flag value or by weekday index. The setters
 * pass the flag itself as the new value to enable a day and 0 to clear it, with the flag as mask.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

import com.pritezo.wearkit.base.utils.FlagUtil

@Retention(value = AnnotationRetention.BINARY)
annotation class FcRepeatFlag {
    companion object {
        const val MON = 0x01
        const val TUE = 0x01 shl 1
        const val WED = 0x01 shl 2
        const val THU = 0x01 shl 3
        const val FRI = 0x01 shl 4
        const val SAT = 0x01 shl 5
        const val SUN = 0x01 shl 6

        fun setRepeatEnabled(repeat: Int, @FcRepeatFlag flag: Int, enabled: Boolean): Int {
            return if (enabled) {
                FlagUtil.setFlag(repeat, flag, flag)
            } else {
                FlagUtil.setFlag(repeat, 0, flag)
            }
        }

        fun isRepeatEnabledIndex(repeat: Int, index: Int): Boolean {
            // Index 0 means MON and 6 means SUN, and any other index throws. For example, repeat
            // 0x05 (MON and WED) with index 2 picks WED 0x04, so the result is true.
            return (repeat and intArrayOf(MON, TUE, WED, THU, FRI, SAT, SUN)[index]) > 0
        }

        fun setRepeatEnabledIndex(repeat: Int, index: Int, enabled: Boolean): Int {
            return if (enabled) {
                FlagUtil.setFlag(repeat, intArrayOf(MON, TUE, WED, THU, FRI, SAT, SUN)[index], intArrayOf(MON, TUE, WED, THU, FRI, SAT, SUN)[index])
            } else {
                FlagUtil.setFlag(repeat, 0, intArrayOf(MON, TUE, WED, THU, FRI, SAT, SUN)[index])
            }
        }

        fun isRepeatEnabled(repeat: Int, @FcRepeatFlag flag: Int): Boolean {
            return (repeat and flag) > 0
        }
    }
}

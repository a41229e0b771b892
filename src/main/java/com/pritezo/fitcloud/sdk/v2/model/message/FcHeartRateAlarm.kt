package com.pritezo.fitcloud.sdk.v2.model.message

/**
 * 心率报警信息
 *
 * @param type 类型
 * @param current 当前心率
 * @param threshold 心率阈值
 */
class FcHeartRateAlarm(val type: Type, val current: Int, val threshold: Int) {

    /**
     * 心率报警类型
     */
    enum class Type {
        /**
         * Reordering these changes their ordinal values, so add new types at the end.
         */
        EXERCISE_MAX, // 运动最大
        EXERCISE_MIN, // 运动最小
        RESTING_MAX, // 静息最大
        RESTING_MIN, // 静息最小
    }
}

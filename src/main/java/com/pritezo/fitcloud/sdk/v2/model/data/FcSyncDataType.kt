/*
 * Integer codes for each kind of data a sync reads from the watch, kept in the companion of a
 * source-only annotation so callers pass plain Ints. getTypeList returns the kinds a full sync
 * asks for, in order.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

/** The kinds of data a sync reads from the watch (see the to* readers of [FcSyncData]). */
@Retention(AnnotationRetention.SOURCE)
annotation class FcSyncDataType {
    /**
     * The codes are not consecutive, so code that walks over the kinds must use these constants
     * and not a numeric range.
     */
    companion object {
        const val STEP = 1
        const val SLEEP = 2
        const val HEART_RATE = 3
        const val OXYGEN = 4
        const val BLOOD_PRESSURE = 5
        const val RESPIRATORY_RATE = 6
        const val ECG = 7
        const val GPS = 10
        const val SPORT = 16
        const val TEMPERATURE = 17
        const val PRESSURE = 18
        const val GAME = 19
        const val MOOD = 20
        const val VITALITY = 21
        const val HRV = 23
        const val HEART_RATE_MEASURE = 131
        const val OXYGEN_MEASURE = 132
        const val BLOOD_PRESSURE_MEASURE = 133
        /**
         * RESPIRATORY_RATE and this kind are the only two constants that getTypeList leaves out.
         */
        const val RESPIRATORY_RATE_MEASURE = 134
        const val TEMPERATURE_MEASURE = 145
        const val PRESSURE_MEASURE = 146
        const val HRV_DAILY = 253
        const val HEART_RATE_RESTING = 254
        const val TODAY_TOTAL = 255

        /** The kinds a full sync reads, in order. */
        fun getTypeList(): List<Int> = listOf(
            STEP, SLEEP, HEART_RATE, OXYGEN, BLOOD_PRESSURE, ECG, GPS, SPORT, TEMPERATURE, PRESSURE, GAME,
            MOOD, VITALITY, HRV, HEART_RATE_MEASURE, OXYGEN_MEASURE, BLOOD_PRESSURE_MEASURE, TEMPERATURE_MEASURE,
            PRESSURE_MEASURE, HRV_DAILY, HEART_RATE_RESTING, TODAY_TOTAL,
        )
    }
}

/*
 * Maps integer prayer codes to named prayer types, with TYPE_TOTAL as the fallback for codes
 * matching no single prayer.
 */
package com.pritezo.fitcloud.sdk.v2.model.settings

enum class FcPrayerType(val value: Int) {
    TYPE_TOTAL(0),
    TYPE_FAJR(1),
    TYPE_DHUHR(2),
    TYPE_ASR(3),
    TYPE_MAGHRIB(4),
    TYPE_ISHA(5),
    ;

    companion object {

        /**
         * Codes 1 to 5 map to their prayer, and anything else, such as 0, 6 or -1, gives
         * TYPE_TOTAL, so this lookup never throws.
         */
        fun getTypeByValue(value: Int): FcPrayerType {
            return when (value) {
                TYPE_FAJR.value -> TYPE_FAJR
                TYPE_DHUHR.value -> TYPE_DHUHR
                TYPE_ASR.value -> TYPE_ASR
                TYPE_MAGHRIB.value -> TYPE_MAGHRIB
                TYPE_ISHA.value -> TYPE_ISHA
                else -> TYPE_TOTAL
            }
        }
    }

}

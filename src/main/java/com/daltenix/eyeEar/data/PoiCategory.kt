/*
 * String keys for point-of-interest categories, held as compile-time constants.
 */
package com.daltenix.eyeEar.data

object PoiCategory {
    const val RESTROOM = "restroom"
    const val PARKING = "parking"
    const val CAFE = "cafe"
    const val GAS_STATION = "gas_station"
    const val CHARGING_STATION = "charging_station"
    const val SCENIC_SPOT = "scenic_spot"
}

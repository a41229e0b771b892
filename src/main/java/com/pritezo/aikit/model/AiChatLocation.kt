/*
 * Holds a chat location and builds one only when both coordinates are present, latitude lies
 * within ±90 and longitude within ±180.
 */
package com.pritezo.aikit.model

data class AiChatLocation(
    val address: String?,
    val latitude: Double,
    val longitude: Double,
) {
    companion object {
        private const val MIN_LATITUDE = -90.0
        private const val MAX_LATITUDE = 90.0
        private const val MIN_LONGITUDE = -180.0
        private const val MAX_LONGITUDE = 180.0

        fun from(address: String?, latitude: Double?, longitude: Double?): AiChatLocation? {
            if (latitude == null || longitude == null) return null
            // A blank address is turned into null; latitude 91.0 fails isValid, so from returns
            // null.
            return AiChatLocation(address?.takeIf { it.isNotBlank() }, latitude, longitude).takeIf { it.isValid() }
        }
    }

    fun isValid(): Boolean {
        return latitude in MIN_LATITUDE..MAX_LATITUDE && longitude in MIN_LONGITUDE..MAX_LONGITUDE
    }
}

/*
 * Holds a battery snapshot, a charging flag and a percentage, printed by a hand-built toString.
 */
package com.pritezo.wearkit.apis.model

/**
 * Battery state of the device.
 */
public data class WKBattery(
    val isCharging: Boolean,
    val percentage: Int,
) {
    /**
     * Produces data-class style text, e.g. WKBattery(isCharging=true, percentage=80).
     */
    override fun toString(): String {
        return StringBuilder()
            .append("WKBattery(")
            .append("isCharging=").append(isCharging).append(", ")
            .append("percentage=").append(percentage).append(')')
            .toString()
    }
}

/*
 * Describes a classroom mode setting: an on/off flag plus raw start, end and repeat integers,
 * printed by a hand-built toString.
 */
package com.pritezo.wearkit.apis.model.b2b

public data class HsdClassRoomMode(
    val isEnabled: Boolean,
    val start: Int,
    val end: Int,
    val repeat: Int,
) {
    /**
     * Produces data-class style text, e.g. HsdClassRoomMode(isEnabled=false, start=1, end=2,
     * repeat=3).
     */
    override fun toString(): String {
        return StringBuilder()
            .append("HsdClassRoomMode(")
            .append("isEnabled=").append(isEnabled).append(", ")
            .append("start=").append(start).append(", ")
            .append("end=").append(end).append(", ")
            .append("repeat=").append(repeat).append(')')
            .toString()
    }
}

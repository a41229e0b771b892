/*
 * Holds one mutable schedule entry: a date and time, a repeat mask, a reminder advance, text and
 * an enabled flag, plus an id readable publicly but written only through __setScheduleId.
 */
package com.pritezo.wearkit.apis.model.special

/**
 * The id stays -1 until __setScheduleId assigns one.
 */
class WKSchedule(private var _scheduleId: Int = -1) : Cloneable {

    val scheduleId get() = _scheduleId

    fun __setScheduleId(id: Int) {
        this._scheduleId = id
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): WKSchedule {
        // Object.clone makes a shallow field copy, which here leaves only primitives and immutable
        // strings, so the copy can be edited on its own.
        return super.clone() as WKSchedule
    }

    /**
     * @see Calendar
     */
    var year: Int = 0

    /**
     * @see Calendar
     */
    var month: Int = 0

    /**
     * @see Calendar
     */
    var day: Int = 0

    var hour: Int = 0

    var minute: Int = 0

    /**
     * @see WKRepeat
     */
    @WKRepeat
    var repeat: Int = 0

    var remindAdvance: Int = 0

    var title: String? = null

    var content: String? = null

    var isEnabled: Boolean = false

}

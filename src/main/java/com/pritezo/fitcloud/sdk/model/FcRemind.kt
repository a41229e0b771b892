/*
 * A mutable reminder setting keyed by a Type, holding an on/off flag, name, note, a do-not-disturb
 * range and either a list of times or a start/end/interval schedule chosen by mode. Two reminders
 * count as equal only when every one of these values matches, and hashCode folds the same values
 * so hashed collections stay consistent with equals. clone gives a copy whose times list is its
 * own.
 */
package com.pritezo.fitcloud.sdk.model

import com.pritezo.wearkit.base.model.config.TimeRangeConfig

class FcRemind(
        val type: Type
) : Cloneable {

    sealed class Type {
        class Custom(val id: Int) : Type() {
            /**
             * Custom reminders compare by id, so Custom(3) equals another Custom(3); the objects
             * below are singletons and compare by identity.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) {
                    return true
                }
                if (javaClass != other?.javaClass) {
                    return false
                }
                other as Custom
                return id == other.id
            }

            override fun hashCode(): Int {
                return id.hashCode()
            }
        }

        object DrinkWater : Type()
        object TakeMedicine : Type()
        object Sedentary : Type()
    }

    enum class Mode {
        TIMES, PERIOD
    }

    var isEnabled = false

    var name: String = ""

    var note: String = ""

    var dnd: TimeRangeConfig = TimeRangeConfig(false, 0, 0)

    var mode = Mode.PERIOD

    var times = ArrayList<Int>()

    var start = 0

    var end = 0

    var interval = 0x3C

    var repeat = 0

    /**
     * Type equality goes through Custom.equals, so two reminders with separate Custom(5) instances
     * can still match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        other as FcRemind
        if (type != other.type) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (note != other.note) {
            return false
        }
        if (isEnabled != other.isEnabled) {
            return false
        }
        if (dnd != other.dnd) {
            return false
        }
        if (mode != other.mode) {
            return false
        }
        if (times != other.times) {
            return false
        }
        if (start != other.start) {
            return false
        }
        if (end != other.end) {
            return false
        }
        if (interval != other.interval) {
            return false
        }
        if (repeat != other.repeat) {
            return false
        }
        return true
    }

    /**
     * Each field is folded as result = 31 * result + value; Int fields are added directly, and the
     * fields match those checked in equals.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + note.hashCode()
        result = 31 * result + isEnabled.hashCode()
        result = 31 * result + dnd.hashCode()
        result = 31 * result + mode.hashCode()
        result = 31 * result + times.hashCode()
        result = 31 * result + start
        result = 31 * result + end
        result = 31 * result + interval
        result = 31 * result + repeat
        return result
    }

    /**
     * super.clone() copies fields shallowly, so without the two reassignments the clone would
     * share the same times list and adding to one would change the other.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): FcRemind {
        return (super.clone() as FcRemind).apply {
            times = ArrayList(this@FcRemind.times)
            dnd = this@FcRemind.dnd.copy()
        }
    }

    /**
     * BINARY retention keeps the annotation in class files but hides it from runtime reflection;
     * the companion constants are distinct integers 0 through 7 naming editable fields.
     */
    @Retention(AnnotationRetention.BINARY)
    annotation class Field {
        companion object {
            const val REPEAT = 0
            const val PERIOD = 1
            const val PERIOD_INTERVAL = 2
            const val NOTE = 3
            const val TIMES = 4
            const val DND = 5
            const val DND_PERIOD = 6
            const val NAME = 7
        }
    }
}

package com.pritezo.fitcloud.sdk.v2.model.settings.sport

/**
 * A place for a sport on the watch: the sport shown there ([type], 0xFFFF for none), whether it
 * is shown in the sports list, and the item number the watch gives it.
 */
class FcSportSpace(val type: Int, val show: Boolean, val item: Byte) {

    val sportUiType: Int get() = type

    /** A hidden place takes sports pushed from the phone. */
    val isPushable: Boolean get() = !show

    override fun toString(): String = "FcSportSpace(type=$type, show=$show, item=$item)"
}

package com.pritezo.wearkit.prototb.internal.ability.dial

/**
 * A generated occurrence of a danmu item.
 *
 * Each danmu item has two occurrences — a normal start and a wrap start.
 *
 * @property occurrenceIndex 0-based occurrence id within this plan
 * @property itemIndex source item index this occurrence belongs to
 * @property widgetName exported widget name, e.g. "bg_widget", "danmu_widget"
 * @property coordinateName exported coordinate container name, e.g. "x", "x1"
 * @property imageIndex source image index of the item bitmap
 * @property startX occurrence start position (normal or wrap)
 * @property y fixed Y position
 * @property addValue per-update signed add value: positive = rightward, negative = leftward
 * @property stepCount number of move steps in a full scroll cycle
 */
data class DanMuWidgetSource(
    val occurrenceIndex: Int,
    val itemIndex: Int,
    val widgetName: String,
    val coordinateName: String,
    val imageIndex: Int,
    val startX: Int,
    val y: Int,
    val addValue: Int,
    val stepCount: Int,
) {
    /**
     * Prints under the name DanMuOccurrence. In a plan from DanMuPlan.build, item k's normal
     * occurrence is index 2k and its wrap is 2k+1, and both have the same addValue and stepCount.
     */
    override fun toString(): String =
        "DanMuOccurrence(occurrenceIndex=$occurrenceIndex, itemIndex=$itemIndex, widgetName=$widgetName, " +
            "coordinateName=$coordinateName, imageIndex=$imageIndex, startX=$startX, y=$y, " +
            "addValue=$addValue, stepCount=$stepCount)"
}

/*
 * Data record linking one DanMu item's animation to its widget names, first image slot, frame
 * count, interval, position and trigger values.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

internal data class DanMuAnimationBinding(
    val itemIndex: Int,
    val widgetName: String,
    val visibilityName: String,
    val frameName: String,
    val coordinateName: String,
    val sourceIndex: Int,
    val frameCount: Int,
    val intervalMs: Int,
    val x: Int,
    val y: Int,
    val triggerX: Int,
    val encodedTrigger: Int
)

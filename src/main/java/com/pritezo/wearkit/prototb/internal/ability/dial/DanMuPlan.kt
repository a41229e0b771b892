/*
 * Validates prepared danmu items and turns each into two scrolling occurrences, a normal start and
 * a wrap start, plus optional animation bindings. build works in two passes. The first pass
 * derives a per-item step size, aligns the wrap gap to a multiple of that step and creates both
 * occurrences, keeping them in normalStartIds and wrapStartIds. The second pass finds an anchor x
 * with anchorOffset. It picks the occurrence whose cycle covers the anchor with resolveTrigger and
 * isWithinCycle, snaps the anchor to a reachable step with bestStartX, and encodes it with
 * normalizeIndex.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import timber.log.Timber
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Planner for danmu scroll/wrap widget sources.
 *
 * Computes the movement geometry and animation trigger/position
 * for every danmu item, producing export-ready intermediate data.
 *
 * All inputs are validated up-front with IllegalArgumentException.
 *
 * @property occurrences paired normal and wrap occurrences for each item
 * @property animations animation bindings for items that play a one-shot frame sequence
 */
internal data class DanMuPlan(
    val occurrences: List<DanMuWidgetSource>,
    val animations: List<DanMuAnimationBinding>,
) {
    /**
     * The text is labelled with the same name as TAG rather than the class name.
     */
    override fun toString(): String =
        "DanMuDialPlan(occurrences=$occurrences, animations=$animations)"

    companion object {
        private const val TAG = "DanMuDialPlan"
        /**
         * Used only by normalizeIndex, which subtracts it from negative trigger positions in Long
         * arithmetic before truncating to Int.
         */
        private const val WRAP_OFFSET = 0x6000_0000L

        /**
         * Build a [DanMuPlan] from pre-resolved danmu item data.
         *
         * @param items per-item parameters: physical size, ltr flag,
         *   walkSpeed, wrapMode, trigger mode, and animation settings
         * @param shapeWidth display (shape) width in physical pixels
         * @param shapeHeight display (shape) height in physical pixels
         * @param periodMs scroll refresh period in milliseconds
         */
        fun build(
            items: List<CustomDialBuilder.DanMuItemPrepared>,
            shapeWidth: Int,
            shapeHeight: Int,
            periodMs: Int,
        ): DanMuPlan {
            // Pre-checks
            require(items.isNotEmpty()) { "at least one DanMu item is required" }
            // Dimension and period checks run before any item is examined, so an invalid plan
            // fails without logging or building anything.
            require(shapeWidth > 0) { "shapeWidth must be positive" }
            require(shapeHeight > 0) { "shapeHeight must be positive" }
            require(periodMs > 0) { "periodMs must be positive" }
            // Every item is validated before any occurrence is created, so one bad item rejects
            // the whole list.
            items.forEachIndexed { itemIndex, item ->
                require(item.bitmapWidth > 0 && item.bitmapHeight > 0) {
                    "item[$itemIndex] size must be positive"
                }
                // Must be positive; animation bindings use imageIndex + 1 as their frame source
                // index.
                require(item.imageIndex > 0) {
                    "item[$itemIndex] imageIndex must be positive"
                }
                // A finite, positive walkSpeed guarantees that the later move step is a positive
                // real number.
                require(!item.sourceItem.walkSpeed.isInfinite() && !item.sourceItem.walkSpeed.isNaN() && item.sourceItem.walkSpeed > 0f) {
                    "item[$itemIndex] walkSpeed must be finite and positive"
                }
                // The bottom edge is summed as Long so that a large bitmapHeight cannot overflow.
                // For example, imageY = -10 and height 20 give 10 > 0, which passes.
                require(item.sourceItem.imageY < shapeHeight && item.sourceItem.imageY.toLong() + item.bitmapHeight > 0L) {
                    "item[$itemIndex] must intersect the display vertically"
                }
                // intervalMs is only checked for items that actually carry animation frames.
                if (item.frameCount > 0) {
                    require(item.animIntervalMillis > 0) {
                        "animation[$itemIndex] intervalMs must be positive"
                    }
                }
            }

            val occurrences = ArrayList<DanMuWidgetSource>()
            // Indexed by itemIndex so the animation pass can find the occurrences made for each
            // item.
            val normalStartIds = arrayOfNulls<DanMuWidgetSource>(items.size)
            val wrapStartIds = arrayOfNulls<DanMuWidgetSource>(items.size)

            Timber.tag(TAG).i(
                "create in: shape=%dx%d periodMs=%d items=%d",
                shapeWidth, shapeHeight, periodMs, items.size,
            )

            // Normal and wrap occurrences for every item
            items.forEachIndexed { itemIndex, item ->
                val moved = item.sourceItem.walkSpeed.toDouble() * periodMs / 1000.0
                // Bounds the step before roundToInt, which would otherwise clamp huge values
                // silently instead of failing.
                require(!moved.isInfinite() && !moved.isNaN() && moved <= Int.MAX_VALUE.toDouble()) {
                    "item[$itemIndex] move step is too large"
                }
                // Move pixels per refresh update: round(walkSpeed x periodMs / 1000), minimum 1
                val movePixels = max(1, moved.roundToInt())
                val imageX = item.sourceItem.imageX
                // Example: Default wrap mode with offset 0, shapeWidth 454, bitmap 100 and
                // movePixels 3. The gap is 454, aligned to 456, which gives stepCount 152.
                val aligned = alignedDistance(wrapGap(item.wrapMode, shapeWidth, item.bitmapWidth), movePixels)
                // The division is exact because aligned is always a multiple of movePixels.
                val stepCount = aligned / movePixels
                val moveSign = if (item.sourceItem.ltr) movePixels else -movePixels
                // The wrap copy starts one aligned cycle behind the normal one in the direction of
                // travel. For ltr with imageX 0 and aligned 456, it starts at -456. The exact
                // operations throw ArithmeticException on Int overflow.
                val wrapStartX = if (item.sourceItem.ltr) {
                    Math.subtractExact(imageX, aligned)
                } else {
                    Math.addExact(imageX, aligned)
                }

                Timber.tag(TAG).i(
                    "item[%d] in: ltr=%b imageX=%d imageY=%d walkSpeed=%.2f bitmap=%dx%d wrapMode=%s trigger=%s animFrames=%s animInterval=%d animPos=(%d,%d)",
                    itemIndex,
                    item.sourceItem.ltr, imageX, item.sourceItem.imageY, item.sourceItem.walkSpeed,
                    item.bitmapWidth, item.bitmapHeight, item.wrapMode, item.animTriggerMode,
                    if (item.frameCount > 0) item.frameCount.toString() else "null",
                    item.animIntervalMillis, item.sourceItem.animX, item.sourceItem.animY,
                )

                // The normal occurrence is appended before the wrap one, so item i gets
                // occurrenceIndex 2i and the wrap gets 2i + 1.
                val normal = newOccurrence(
                    occurrenceIndex = occurrences.size,
                    itemIndex = itemIndex,
                    imageIndex = item.imageIndex,
                    imageX = imageX,
                    imageY = item.sourceItem.imageY,
                    moveSign = moveSign,
                    stepCount = stepCount,
                )
                occurrences += normal
                normalStartIds[itemIndex] = normal

                val wrap = newOccurrence(
                    occurrenceIndex = occurrences.size,
                    itemIndex = itemIndex,
                    imageIndex = item.imageIndex,
                    imageX = wrapStartX,
                    imageY = item.sourceItem.imageY,
                    moveSign = moveSign,
                    stepCount = stepCount,
                )
                occurrences += wrap
                wrapStartIds[itemIndex] = wrap
            }

            // Animation bindings (null filtered out)
            val animations = mutableListOf<DanMuAnimationBinding>()
            // Advances only when a binding is actually produced. The first bound animation
            // therefore gets unsuffixed names and later ones get _1, _2 and so on.
            var activeAnimationIndex = 0
            items.forEachIndexed { itemIndex, item ->
                val animation = when {
                    // Items without frames produce no binding and leave the name counter
                    // untouched.
                    item.frameCount <= 0 -> null

                    else -> {
                        // The first loop fills both arrays at every index, so these lookups are
                        // always non-null here.
                        val normal = requireNotNull(normalStartIds[itemIndex])
                        val wrap = requireNotNull(wrapStartIds[itemIndex])

                        // abPixels equals movePixels, and forwards equals the item's ltr flag.
                        val abPixels = abs(normal.addValue)
                        val forwards = normal.addValue > 0

                        val trigger = resolveTrigger(
                            animTriggerMode = item.animTriggerMode,
                            shapeWidth = shapeWidth,
                            imageW = item.bitmapWidth,
                            normalStartX = normal.startX,
                            wrapStartX = wrap.startX,
                            forwards = forwards,
                            abPixels = abPixels,
                            stepCount = normal.stepCount,
                        )

                        // If neither occurrence's cycle reaches the anchor, the item gets no
                        // animation.
                        if (trigger != null) {
                            // The binding follows whichever occurrence's cycle contains the
                            // anchor, including that occurrence's coordinate name.
                            val occ = if (trigger.useWrap) wrap else normal

                            val suffix = if (activeAnimationIndex == 0) {
                                ""
                            } else {
                                "_$activeAnimationIndex"
                            }
                            activeAnimationIndex += 1

                            // Replaces the raw anchor with the closest x position the chosen
                            // occurrence actually reaches on its step grid.
                            val posX = bestStartX(
                                startX = occ.startX,
                                anchorX = trigger.leftX,
                                abPixels = abPixels,
                                stepCount = occ.stepCount,
                                forwards = forwards,
                                itemWidth = item.bitmapWidth,
                            )
                            // coordinateName ties the binding to the chosen occurrence's moving x
                            // container; x and y are the item's own animation position.
                            DanMuAnimationBinding(
                                itemIndex = itemIndex,
                                widgetName = "anim$suffix",
                                visibilityName = "vis$suffix",
                                frameName = "frame$suffix",
                                coordinateName = occ.coordinateName,
                                sourceIndex = item.imageIndex + 1,
                                frameCount = item.frameCount,
                                intervalMs = item.animIntervalMillis,
                                x = item.sourceItem.animX,
                                y = item.sourceItem.animY,
                                triggerX = posX,
                                encodedTrigger = normalizeIndex(posX),
                            )
                        } else null
                    }
                }
                // Only non-null results are added, so the list can be shorter than items.
                if (animation != null) {
                    animations += animation
                }
            }

            return DanMuPlan(occurrences, animations)
        }

        /**
         * Cycle distance between the normal and wrap copies: Default uses max(shapeWidth,
         * itemWidth) + offset, Flow uses itemWidth + offset, and Single uses shapeWidth +
         * itemWidth + offset. For example, Single with 454, 100 and offset 0 gives 554.
         */
        private fun wrapGap(
            wrapMode: CustomDialBuilder.WrapMode,
            shapeWidth: Int,
            itemWidth: Int,
        ): Int {
            // The sum is computed in Long so that a large offset cannot wrap around before the
            // range check.
            val value = when (wrapMode) {
                is CustomDialBuilder.WrapMode.Default ->
                    shapeWidth.toLong().coerceAtLeast(itemWidth.toLong()) + wrapMode.offset

                is CustomDialBuilder.WrapMode.Flow ->
                    itemWidth.toLong() + wrapMode.offset

                is CustomDialBuilder.WrapMode.Single ->
                    shapeWidth.toLong() + itemWidth.toLong() + wrapMode.offset
            }
            // A non-positive gap is rejected, which guarantees the aligned distance and stepCount
            // are at least one step.
            require(value > 0 && value <= Int.MAX_VALUE.toLong()) {
                "danmu wrap gap must be positive and fit Int"
            }
            return value.toInt()
        }

        /** Align distance up to a multiple of movePixels. */
        private fun alignedDistance(distance: Int, movePixels: Int): Int {
            // Ceiling to the next multiple of movePixels. For example, distance 554 with step 3
            // gives (554 + 2) / 3 = 185, then 185 × 3 = 555.
            val aligned = (distance.toLong() + movePixels - 1L) / movePixels * movePixels
            require(aligned <= Int.MAX_VALUE.toLong()) {
                "aligned danmu cycle distance is too large"
            }
            return aligned.toInt()
        }

        /**
         * Widget and coordinate names are derived from the global occurrence index, not from the
         * item index.
         */
        private fun newOccurrence(
            occurrenceIndex: Int,
            itemIndex: Int,
            imageIndex: Int,
            imageX: Int,
            imageY: Int,
            moveSign: Int,
            stepCount: Int,
        ) = DanMuWidgetSource(
            occurrenceIndex = occurrenceIndex,
            itemIndex = itemIndex,
            widgetName = when (occurrenceIndex) {
                // Index 0 is named "bg_widget" and index 1 "danmu_widget"; the coordinate for
                // index 0 is the bare "x".
                0 -> "bg_widget"
                1 -> "danmu_widget"
                else -> "danmu_widget_$occurrenceIndex"
            },
            coordinateName = if (occurrenceIndex == 0) "x" else "x$occurrenceIndex",
            imageIndex = imageIndex,
            startX = imageX,
            y = imageY,
            addValue = moveSign,
            stepCount = stepCount,
        )

        /** Resolve anchor offset. */
        fun anchorOffset(anchor: CustomDialBuilder.AnchorMode, shapeDim: Int, itemDim: Int, forwards: Boolean): Int {
            // Returns the item's left x at which the anchor is reached. When moving forwards,
            // itemDim is subtracted so the anchor point refers to the right (leading) edge.
            return when (anchor) {
                is CustomDialBuilder.AnchorMode.ScreenAnchorPercent -> {
                    // For example, shape 454 at 50% with offset 0 gives 227. With item width 100,
                    // forwards gives 127 and backwards gives 227.
                    require(anchor.percent in 0..100) { "ScreenAnchorPercent.percent must be 0..100" }
                    subtractIf(Math.addExact((shapeDim.toLong() * anchor.percent / 100).toInt(), anchor.offset), itemDim, forwards)
                }
                is CustomDialBuilder.AnchorMode.SelfVisiblePercent -> {
                    // Unlike the screen anchor, 0% is rejected here. The visible size is also
                    // clamped to at least one pixel and at most itemDim.
                    require(anchor.percent in 1..100) { "SelfVisiblePercent.percent must be 1..100" }
                    val visibleSize = ((itemDim.toLong() * anchor.percent / 100).toInt()).coerceIn(1, itemDim)
                    // Forwards: left x such that visibleSize pixels have entered from the left
                    // edge, e.g. 30 - 100 = -70 for 30% of a 100-wide item. Backwards: left x with
                    // visibleSize pixels showing at the right edge, e.g. 454 - 30 = 424.
                    subtractIf(Math.addExact(if (forwards) visibleSize else shapeDim - visibleSize, anchor.offset), itemDim, forwards)
                }
            }
        }

        /**
         * Shifts to the right edge only when moving forwards; the backwards direction compares
         * left edges.
         */
        private fun addIf(v: Int, n: Int, forwards: Boolean): Int {
            return if (forwards) Math.addExact(v, n) else v
        }

        private fun subtractIf(v: Int, n: Int, forwards: Boolean): Int {
            return if (forwards) Math.subtractExact(v, n) else v
        }

        /** Check that the anchor lies within the positions an occurrence passes in one cycle. */
        private fun isWithinCycle(anchorX: Int, startX: Int, imageW: Int, abPixels: Int, stepCount: Int, forwards: Boolean): Boolean {
            // Both values get the same shift, so the range test is consistent whichever edge is
            // used.
            val anchor = addIf(anchorX, imageW, forwards)
            val occStart = addIf(startX, imageW, forwards)
            // Without steps, only an exact match with the start position counts.
            if (stepCount <= 0) {
                return anchor == occStart
            }
            // A cycle covers stepCount positions. With 152 steps of 3 pixels starting at 0
            // forwards, the covered range is 0..453.
            val steps = Math.multiplyExact(stepCount - 1, abPixels)
            val occEnd = if (forwards) Math.addExact(occStart, steps) else Math.subtractExact(occStart, steps)
            return if (forwards) occStart <= anchor && anchor <= occEnd
            else occEnd <= anchor && anchor <= occStart
        }

        /** Resolve which occurrence (normal or wrap) triggers the animation. */
        fun resolveTrigger(
            animTriggerMode: CustomDialBuilder.AnchorMode,
            shapeWidth: Int,
            imageW: Int,
            normalStartX: Int,
            wrapStartX: Int,
            forwards: Boolean,
            abPixels: Int,
            stepCount: Int,
        ): AnimTriggerResolution? {
            val anchorX = anchorOffset(animTriggerMode, shapeWidth, imageW, forwards)
            return when {
                // The normal occurrence is tested first, so it wins when both cycles contain the
                // anchor.
                isWithinCycle(anchorX, normalStartX, imageW, abPixels, stepCount, forwards) ->
                    AnimTriggerResolution(anchorX, false)
                isWithinCycle(anchorX, wrapStartX, imageW, abPixels, stepCount, forwards) ->
                    AnimTriggerResolution(anchorX, true)
                else -> null
            }
        }

        /** Find the step position of an occurrence closest to the anchor. */
        private fun bestStartX(
            startX: Int,
            anchorX: Int,
            abPixels: Int,
            stepCount: Int,
            forwards: Boolean,
            itemWidth: Int = 0,
        ): Int {
            // Linear scan over all stepCount positions. Because only a strictly smaller distance
            // replaces the best, ties keep the earliest step.
            require(abPixels > 0 && stepCount > 0) {
                "step and stepCount must be positive"
            }
            // Forwards candidates are measured on right edges, then converted back to a left x.
            if (forwards) {
                require(itemWidth > 0) { "bitmapWidth required when moving right" }
                val occRight = Math.addExact(startX, itemWidth)
                val anchorRight = Math.addExact(anchorX, itemWidth)
                var best = occRight
                var bestD = java.lang.Math.abs(anchorRight - occRight).toLong()
                for (i in 1 until stepCount) {
                    val cand = Math.addExact(occRight, Math.multiplyExact(i, abPixels))
                    val d = java.lang.Math.abs(anchorRight - cand).toLong()
                    if (d < bestD) { best = cand; bestD = d }
                }
                // Converts the chosen right edge back to the left x expected by callers.
                return Math.subtractExact(best, itemWidth)
            } else {
                // Backwards, the candidates step leftwards from startX and are compared directly
                // on left edges.
                var best = startX
                var bestD = java.lang.Math.abs(anchorX - startX).toLong()
                for (i in 1 until stepCount) {
                    val cand = Math.subtractExact(startX, Math.multiplyExact(i, abPixels))
                    val d = java.lang.Math.abs(anchorX - cand).toLong()
                    if (d < bestD) { best = cand; bestD = d }
                }
                return best
            }
        }

        /** Negative indices are shifted by [WRAP_OFFSET] and truncated to Int. */
        private fun normalizeIndex(index: Int): Int =
            if (index >= 0) index else (index - WRAP_OFFSET).toInt()
    }
}

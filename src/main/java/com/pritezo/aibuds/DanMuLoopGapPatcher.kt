/*
 * Widens the gap between the repeating copies of a scrolling bullet-comment strip in a dial tar by
 * editing its screen.json. patchDialTar unpacks the tar, passes the parsed JSON to
 * patchScreenJson, and repacks only when something changed. patchScreenJson reads consecutive
 * AddValue action pairs of danmu_timer and looks up each action's property widget X through the
 * ViewModel properties and Children. It builds one OccurrencePair per pair and recomputes them
 * against one shared cycle or one pair at a time. The new wrap X and stepCount are then written
 * back into the same JSON objects.
 */
package com.pritezo.aibuds

import android.util.Log
import com.pritezo.wearkit.prototb.util.TarUtil
import java.io.File
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 弹幕循环接缝间距：修补表盘 screen.json 中 danmu_timer 的滚动间距。
 */
object DanMuLoopGapPatcher {

    private const val TAG = "DanMuLoopGap"

    /**
     * For one pair of strip copies, primaryStartX is the leading copy and wrapStartX is the copy
     * behind it in the direction of motion. addValue is the signed X change per step, and
     * stepCount is the number of steps in the chase window.
     */
    data class OccurrencePair(
        val primaryStartX: Int,
        val wrapStartX: Int,
        val addValue: Int,
        val stepCount: Int,
    )

    /**
     * 渲染约束 JSON：{"styles":[{"width":150,...}]}
     * 提取 "styles" 之后的第一个 width 作为弹幕条带宽度。
     */
    private val STYLE_WIDTH_REGEX = Regex("\"width\"\\s*:\\s*(\\d+)")

    /**
     * Takes the first "width" number after the "styles" key, so any width earlier in the text is
     * ignored; {"styles":[{"width":150}]} gives 150. A missing key, a zero, or a number too large
     * for Int all give 0.
     */
    fun styleWidthFromConstraintJson(raw: String?): Int {
        if (raw.isNullOrBlank()) return 0
        val stylesIdx = raw.indexOf("\"styles\"")
        if (stylesIdx < 0) return 0
        val m = STYLE_WIDTH_REGEX.find(raw, stylesIdx) ?: return 0
        return m.groupValues[1].toIntOrNull()?.takeIf { it > 0 } ?: 0
    }

    /**
     * Rounds value up to the next multiple of alignment, adding in Long so values near
     * Int.MAX_VALUE do not wrap; alignUp(10, 4) = 13/4*4 = 12. Throws IllegalArgumentException if
     * the result does not fit in Int.
     */
    fun alignUp(value: Int, alignment: Int): Int {
        require(alignment > 0) { "alignment must be positive" }
        val aligned = ((value.toLong() + alignment - 1L) / alignment.toLong()) * alignment.toLong()
        require(aligned <= Int.MAX_VALUE) { "aligned gap is too large" }
        return aligned.toInt()
    }

    /**
     * 所有弹幕实例共用同一 cycle（条带宽度加间距，按 addValue 向上对齐）。
     */
    fun sharedCycle(stripWidth: Int, gapPx: Int, step: Int): Int {
        if (stripWidth <= 0 || step <= 0) return 0
        // A negative gap counts as 0. With width 150, gap 20 and step 4, raw is 170, which aligns
        // to 172.
        val raw = stripWidth.toLong() + gapPx.coerceAtLeast(0)
        require(raw > 0L && raw <= Int.MAX_VALUE) { "shared cycle is too large" }
        return alignUp(raw.toInt(), step)
    }

    /** 将 wrap pair 的 chase 窗口重算为 sharedCycle */
    fun patchPairToSharedCycle(pair: OccurrencePair, cycle: Int): OccurrencePair {
        // The cycle must be a whole number of steps. A pair whose |addValue| does not divide it,
        // such as step 3 against cycle 172, is returned unchanged.
        if (cycle <= 0 || pair.stepCount <= 0) return pair
        val step = abs(pair.addValue)
        if (step <= 0 || cycle % step != 0) return pair
        // The wrap copy is placed one cycle behind the primary: primary 0, addValue 4 and cycle
        // 172 give wrapStartX -172 and stepCount 43. subtractExact and addExact throw
        // ArithmeticException on Int overflow.
        val newWrapStartX = if (pair.addValue > 0) {
            Math.subtractExact(pair.primaryStartX, cycle)
        } else {
            Math.addExact(pair.primaryStartX, cycle)
        }
        return pair.copy(
            wrapStartX = newWrapStartX,
            stepCount = cycle / step,
        )
    }

    fun patchPairsToSharedCycle(
        pairs: List<OccurrencePair>,
        gapPx: Int,
        stripWidth: Int,
    ): List<OccurrencePair> {
        if (pairs.isEmpty() || stripWidth <= 0) return pairs
        // The cycle's step comes from the first pair with a nonzero addValue. Pairs with a
        // different step size may fail the divisibility check and stay as they were.
        val addVal = pairs.firstOrNull { abs(it.addValue) > 0 }?.addValue ?: return pairs
        val cycle = sharedCycle(stripWidth, gapPx, abs(addVal))
        if (cycle <= 0) return pairs
        return pairs.map { patchPairToSharedCycle(it, cycle) }
    }

    fun patchPair(pair: OccurrencePair, gapPx: Int): OccurrencePair {
        if (gapPx <= 0 || pair.stepCount <= 0) return pair
        val step = abs(pair.addValue)
        if (step <= 0) return pair

        val originalDelta = abs(pair.wrapStartX - pair.primaryStartX)
        // A pair whose copies are already at most gap plus one step apart is left alone.
        if (originalDelta <= gapPx + step) return pair

        // The gap is rounded up to whole steps so that stepCount stays an integer. Example:
        // primary 0, wrap -150, addValue 5, stepCount 30, gap 12. The delta 150 exceeds 17, so
        // alignedGap is 15, stepCount becomes 33 and wrapStartX becomes -165.
        val alignedGap = alignUp(gapPx, step)
        val newStepCount = pair.stepCount + alignedGap / step
        val newWrapStartX = if (pair.addValue > 0) {
            Math.subtractExact(pair.wrapStartX, alignedGap)
        } else {
            Math.addExact(pair.wrapStartX, alignedGap)
        }
        return pair.copy(
            wrapStartX = newWrapStartX,
            stepCount = newStepCount,
        )
    }

    /**
     * @param dialTar 表盘 tar（patch 后原位覆盖）
     */
    fun patchDialTar(dialTar: File, gapPx: Int, stripWidth: Int = 0) {
        if (gapPx <= 0 || !dialTar.exists()) return

        // The scratch directory sits next to the tar and is deleted in finally on every exit,
        // including early returns. Exceptions from extraction, JSON parsing or repacking still
        // reach the caller.
        val extractDir = File(dialTar.parentFile, "${dialTar.name}.gap_patch")
        try {
            TarUtil.extractTar(dialTar, extractDir, true)
            val screenJson = File(extractDir, "screen.json")
            if (!screenJson.exists()) {
                Log.w(TAG, "screen.json missing, skip loop gap patch")
                return
            }

            val root = JSONObject(screenJson.readText())
            val patched = patchScreenJson(root, gapPx, stripWidth)
            if (!patched) {
                Log.i(TAG, "no danmu timer to patch gap=$gapPx strip=$stripWidth")
                return
            }

            screenJson.writeText(root.toString())
            val newTar = File(dialTar.parentFile, "${dialTar.name}.patched.tar")
            TarUtil.compressToTar(extractDir, newTar, false)
            // The repacked tar is built as a sibling file and then replaces the original. If the
            // rename fails, it is copied over the original and the temporary file is deleted.
            if (!newTar.renameTo(dialTar)) {
                newTar.copyTo(dialTar, overwrite = true)
                newTar.delete()
            }
            Log.i(TAG, "patched loop gap=$gapPx strip=$stripWidth file=${dialTar.name}")
        } finally {
            extractDir.deleteRecursively()
        }
    }

    /**
     * Edits screen in place and returns true only when at least one pair's values changed.
     */
    internal fun patchScreenJson(screen: JSONObject, gapPx: Int, stripWidth: Int = 0): Boolean {
        val setting = screen.optJSONObject("Setting") ?: return false
        val timers = setting.optJSONArray("Timers") ?: return false
        val danmuTimer = findNamed(timers, "danmu_timer") ?: return false
        val actions = danmuTimer.optJSONArray("Actions") ?: return false
        if (actions.length() < 2) return false

        val children = screen.optJSONArray("Children") ?: return false
        val viewModel = screen.optJSONObject("ViewModel") ?: return false
        val properties = viewModel.optJSONArray("Properties") ?: return false

        // 收集所有 pair 信息
        data class MutablePair(
            val firstIsWrap: Boolean,
            val wrapProp: String,
            val first: JSONObject,
            val second: JSONObject,
            val pair: OccurrencePair,
        )

        val entries = mutableListOf<MutablePair>()
        var i = 0
        // Actions are read in fixed pairs starting at index 0, 2, 4 and so on. A pair that is not
        // two AddValue actions, or whose values cannot be resolved, is skipped whole and does not
        // shift the pairing.
        while (i + 1 < actions.length()) {
            val firstAction = actions.optJSONObject(i)
            val secondAction = actions.optJSONObject(i + 1)
            if (firstAction != null && secondAction != null &&
                firstAction.optString("ActionType") == "AddValue" &&
                secondAction.optString("ActionType") == "AddValue"
            ) {
                // addValue and stepCount are read only from the first action and must parse as Int
                // from their string form.
                val addValue = firstAction.optJSONObject("Parameters")
                    ?.optString("addValue")?.toIntOrNull() ?: run { i += 2; continue }
                val stepCount = firstAction.optJSONObject("Parameters")
                    ?.optString("stepCount")?.toIntOrNull() ?: run { i += 2; continue }

                val firstProp = firstAction.optJSONObject("Parameters")
                    ?.optString("property") ?: ""
                val secondProp = secondAction.optJSONObject("Parameters")
                    ?.optString("property") ?: ""

                val firstX = widgetX(children, properties, firstProp) ?: run { i += 2; continue }
                val secondX = widgetX(children, properties, secondProp) ?: run { i += 2; continue }

                // The copy behind in the direction of motion is the wrap. With addValue 4 and X
                // values 0 and -150, the second action (-150) is the wrap; equal X marks the first
                // as the wrap.
                val firstIsWrap = if (addValue > 0) firstX <= secondX else firstX >= secondX
                val pair = if (firstIsWrap) {
                    OccurrencePair(secondX, firstX, addValue, stepCount)
                } else {
                    OccurrencePair(firstX, secondX, addValue, stepCount)
                }
                entries.add(MutablePair(
                    firstIsWrap = firstIsWrap,
                    wrapProp = if (firstIsWrap) firstProp else secondProp,
                    first = firstAction, second = secondAction, pair = pair,
                ))
            }
            i += 2
        }

        if (entries.isEmpty()) return false

        // 计算 patch 后的 pair（stripWidth > 0 且多条目走共享 cycle，否则逐条独立）
        val patchedPairs = if (stripWidth > 0 && entries.size > 1) {
            // The shared cycle is used only when the strip width is known and there is more than
            // one pair. patchedPairs keeps the order of entries, so the indices below match.
            patchPairsToSharedCycle(entries.map { it.pair }, gapPx, stripWidth)
        } else {
            entries.map { patchPair(it.pair, gapPx) }
        }

        // 写回变化的 pair
        var changed = false
        for (idx in entries.indices) {
            val e = entries[idx]
            val newPair = patchedPairs[idx]
            // Data-class equality compares all four fields, so unchanged pairs are not written.
            if (newPair == e.pair) continue
            changed = true
            // Only the wrap widget moves; the primary X is never written. Both actions get the
            // same stepCount, stored as a string like the input.
            writeWidgetX(children, properties, e.wrapProp, newPair.wrapStartX)
            e.first.optJSONObject("Parameters")?.put(
                "stepCount", newPair.stepCount.toString(),
            )
            e.second.optJSONObject("Parameters")?.put(
                "stepCount", newPair.stepCount.toString(),
            )
        }
        return changed
    }

    private fun findNamed(array: JSONArray, name: String): JSONObject? {
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            if (item.optString("Name") == name) return item
        }
        return null
    }

    private fun widgetX(
        children: JSONArray,
        properties: JSONArray,
        definitionName: String,
    ): Int? {
        // Finds the property, then the top-level child with that WidgetId, then Style.Position.
        // Any missing link gives null.
        val widgetId = propertyWidgetId(properties, definitionName) ?: return null
        val widget = findWidget(children, widgetId) ?: return null
        val style = widget.optJSONObject("Style") ?: return null
        val position = style.optJSONObject("Position") ?: return null
        // A Position without an X reads as 0.
        return position.optInt("X")
    }

    private fun writeWidgetX(
        children: JSONArray,
        properties: JSONArray,
        definitionName: String,
        x: Int,
    ) {
        // Does nothing when any link in the same lookup chain is missing.
        val widgetId = propertyWidgetId(properties, definitionName) ?: return
        val widget = findWidget(children, widgetId) ?: return
        widget.optJSONObject("Style")
            ?.optJSONObject("Position")
            ?.put("X", x)
    }

    private fun propertyWidgetId(properties: JSONArray, definitionName: String): Long? {
        for (i in 0 until properties.length()) {
            val item = properties.optJSONObject(i) ?: continue
            if (item.optString("DefinitionName") != definitionName) continue
            // The first property with this DefinitionName that has a WidgetId is used.
            if (!item.has("WidgetId")) continue
            return item.optLong("WidgetId")
        }
        return null
    }

    private fun findWidget(children: JSONArray, widgetId: Long): JSONObject? {
        for (i in 0 until children.length()) {
            val item = children.optJSONObject(i) ?: continue
            // Only the top level of Children is searched.
            if (item.optLong("Id") == widgetId) return item
        }
        return null
    }
}

/*
 * Builds a danmaku create-input for the dial style ability from a list of image URIs, laid side by
 * side along one horizontal strip. build drops blank URIs and, when more than one image remains,
 * requires one positive width per image. It then gets each tile's x offset from cumulativeImageXs.
 * A speed is attached to an item only when it is finite and positive. The object holds no state.
 */
package com.pritezo.aibuds

import android.graphics.Color
import android.net.Uri
import android.util.Log
import com.pritezo.wearkit.apis.ability.dial.DanMuCoord
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility

object DanMuSubtitleInputFactory {

    /** 每段横坐标：首段从 0 起，后段为「前几段图片宽度之和」。 */
    fun cumulativeImageXs(tileWidths: List<Int>): List<Int> {
        val xs = ArrayList<Int>(tileWidths.size)
        var acc = 0
        for (w in tileWidths) {
            xs.add(acc)
            // Negative widths add nothing, so offsets never decrease; for example, widths [100,
            // 50] give xs [0, 100].
            acc += w.coerceAtLeast(0)
        }
        return xs
    }

    /**
     * @param mediaUris 图片 URI；为 null 或全部为空白时返回 null
     * @param tileWidths 与 [mediaUris] 对齐的各瓦片宽度（px）；多段时必填，且横坐标为 0 起累加
     * @param walkSpeedPxPerMs px/ms，乘 1000 换算为 px/s
     * @param backgroundColorArgb 弹幕背景色（ARGB），为 null 时用黑色
     * @param styleIndex 样式索引
     * @param positionIndex 弹幕位置索引
     */
    fun build(
        mediaUris: List<String>?,
        tileWidths: List<Int>?,
        walkSpeedPxPerMs: Float?,
        backgroundColorArgb: Long?,
        styleIndex: Int,
        positionIndex: Int,
    ): WKDialStyleAbility.CreateInput? {
        val uris = (mediaUris ?: emptyList()).mapNotNull { it.takeIf(String::isNotBlank)?.let { s -> Uri.parse(s) } }
        if (uris.isEmpty()) return null

        if (uris.size > 1) {
            val widths = tileWidths
            // A single image may omit widths and is then treated as width 0.
            if (widths == null || widths.size != uris.size || widths.any { it <= 0 }) {
                Log.e(
                    "createCustomDanMu",
                    "tileWidths mismatch uris=${uris.size} widths=$widths"
                )
                return null
            }
        }

        // A null speed becomes 0, which later selects the default-speed item; for example, 0.05
        // px/ms gives 50 px/s.
        val walkSpeedPxPerSec = (walkSpeedPxPerMs ?: 0f) * 1000f
        // Indexes follow the URIs left after filtering out blanks, and missing or non-positive
        // entries become 0.
        val widths = uris.indices.map { i -> tileWidths?.getOrNull(i)?.takeIf { it > 0 } ?: 0 }
        val imageXs = cumulativeImageXs(widths)

        val items = uris.mapIndexed { index, uri ->
            val x = imageXs[index]
            // 仅在速度为有限正数时传入，否则使用默认速度
            if (walkSpeedPxPerSec.isFinite() && walkSpeedPxPerSec > 0f) {
                WKDialStyleAbility.DanMuItem(
                    uri,
                    DanMuCoord.absolute(x),
                    DanMuCoord.relative(3),
                    walkSpeedPxPerSec,
                )
            } else {
                WKDialStyleAbility.DanMuItem(
                    uri,
                    DanMuCoord.absolute(x),
                    DanMuCoord.relative(3),
                )
            }
        }

        // The strip width is only logged here.
        val stripW = widths.sum()
        // toInt keeps only the low 32 bits of the Long, which is the ARGB value.
        val bgArgb = backgroundColorArgb?.toInt() ?: Color.BLACK

        Log.d(
            "createCustomDanMu",
            "tiles=${items.size} strip=$stripW bg=${Integer.toHexString(bgArgb)} walkSpeedPxPerSec=$walkSpeedPxPerSec",
        )

        return WKDialStyleAbility.CreateInput.danMu(
            items,
            WKDialStyleAbility.StyleConfig(
                styleIndex,
                positionIndex,
            ),
            bgArgb,
        )
    }
}

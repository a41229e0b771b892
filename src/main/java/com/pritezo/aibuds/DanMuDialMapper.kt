/*
 * Turns a JSON string describing a danmu dial into a CreateInput. Gson parses it into
 * DanMuDialJson, then buildInput maps each item through toDanMuItem, dropping items without an
 * image URI. It fills defaults for style, position and background. It returns null when no usable
 * item remains.
 */
package com.pritezo.aibuds

import android.graphics.Color
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.pritezo.wearkit.apis.ability.dial.DanMuCoord
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility

/** 将弹幕表盘 JSON 转为 [WKDialStyleAbility.CreateInput]。 */
object DanMuDialMapper {

    private val gson = Gson()

    fun buildInputFromJson(paramsJson: String): WKDialStyleAbility.CreateInput? {
        // A null parse result yields null, while malformed JSON throws from Gson instead of
        // returning null.
        val dto = gson.fromJson(paramsJson, DanMuDialJson::class.java) ?: return null
        return buildInput(dto)
    }

    internal fun buildInput(dto: DanMuDialJson): WKDialStyleAbility.CreateInput? {
        val list = dto.items.orEmpty().mapNotNull { toDanMuItem(it) }
        // All items invalid, or none given, means no dial input at all.
        if (list.isEmpty()) return null

        // The Long is narrowed to its low 32 bits, so ARGB 0xFF000000 sent as 4278190080 becomes
        // the negative Int that Color.BLACK itself holds.
        val bg = (dto.backgroundColor ?: Color.BLACK.toLong()).toInt()
        Log.d(
            "createCustomDanMu",
            "multi items=${list.size} bg=${Integer.toHexString(bg)}",
        )
        return WKDialStyleAbility.CreateInput.danMu(
            items = list,
            style = WKDialStyleAbility.StyleConfig(
                styleIndex = dto.styleIndex ?: 0,
                positionIndex = dto.positionIndex ?: 0,
            ),
            backgroundColor = bg,
        )
    }

    private fun toDanMuItem(dto: DanMuItemJson): WKDialStyleAbility.DanMuItem? {
        // A missing or blank imageUri makes the whole item invalid, so it is skipped.
        val imageUri = dto.imageUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) } ?: return null
        // Speeds that are NaN, infinite, zero or negative fall back to 60f; for example -5 becomes
        // 60.
        val speed = dto.walkSpeed?.takeIf { it.isFinite() && it > 0f } ?: 60f
        // Missing coordinates default through DanMuCoord.relative, animUri may stay null, and ltr
        // defaults to false.
        return WKDialStyleAbility.DanMuItem(
            imageUri = imageUri,
            imageX = dto.imageX ?: DanMuCoord.relative(1, 0),
            imageY = dto.imageY ?: DanMuCoord.relative(3, 0),
            walkSpeed = speed,
            animUri = dto.animUri?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) },
            animX = dto.animX ?: DanMuCoord.relative(3, 0),
            animY = dto.animY ?: DanMuCoord.relative(3, 0),
            ltr = dto.ltr ?: false,
        )
    }

    /**
     * An explicit JSON null still overrides these Kotlin defaults, which is why buildInput
     * re-applies ?: 0 to both indexes.
     */
    data class DanMuDialJson(
        val workId: String? = null,
        val dialStyleConstraintJson: String? = null,
        val styleIndex: Int? = 0,
        val positionIndex: Int? = 0,
        val quality: String? = null,
        val backgroundColor: Long? = null,
        val items: List<DanMuItemJson>? = null,
    )

    /** 与 [WKDialStyleAbility.DanMuItem] 一致 */
    data class DanMuItemJson(
        val imageUri: String? = null,
        val imageX: Int? = null,
        val imageY: Int? = null,
        val walkSpeed: Float? = null,
        val animUri: String? = null,
        val animX: Int? = null,
        val animY: Int? = null,
        val ltr: Boolean? = null,
    )
}

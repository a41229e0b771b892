/*
 * Bridges the app's byte-coded language setting to the watch SDK, which works with language tag
 * strings. Reading takes the SDK's language list, picks the entry flagged as current and converts
 * its tag to a byte through LanguageUtil. Writing converts a byte to a tag through the companion's
 * table. Listing supported languages is not offered: the compat object reports no support and the
 * list request yields an empty list.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.apps.WmLanguage
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.base.utils.LanguageUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import java.util.Locale

internal class LanguageAbilityImpl(private val rawSDK: SJUniWatch) : WKLanguageAbility {

    override val compat: WKLanguageAbility.Compat = UnsupportedLanguageCompat()

    /**
     * If no entry has curr_lang set, bcp is null and the result is 0.
     */
    override fun requestLanguage(): Single<Byte> {
        return rawSDK.wmApps.appLanguage.syncLanguageList
            .map { list ->
                val bcp = list.firstOrNull { it.curr_lang }?.bcp
                parseLanguageType(bcp)
            }
    }

    override fun requestSupportLanguageList(): Single<List<Byte>> {
        return Single.just(listOf())
    }

    override fun setLanguage(type: Byte): Completable {
        // The same tag is passed for both string fields of WmLanguage.
        val langType = type.toLanguageCode()
        return rawSDK.wmApps.appLanguage
            .setLanguage(WmLanguage(langType, langType, true))
            .ignoreElement()
    }

    /**
     * Splits a tag such as "zh-cn" into ["zh", "cn"], builds Locale("zh", "CN") and lets
     * LanguageUtil map it to a type. A tag with no hyphen gets an empty country, and null or empty
     * input returns 0.
     */
    private fun parseLanguageType(langCountry: String?): Byte {
        if (langCountry.isNullOrEmpty()) {
            return 0
        }
        val splits = langCountry.split("-")
        return LanguageUtil.getLanguageType(
            Locale(
                splits.getOrNull(0) ?: return 0,
                splits.getOrNull(1)?.uppercase(Locale.US) ?: ""
            )
        ).toByte()
    }

    private class UnsupportedLanguageCompat : WKLanguageAbility.Compat {
        override val isSupportLanguageList: Boolean get() {
            return false
        }
    }

    companion object LanguageCodes {
        fun Byte.toLanguageCode(): String {
            // Masking with 0xff reads the byte as unsigned, so values 128 to 255 do not become
            // negative. Only the listed codes have tags, and every other value takes the else
            // branch.
            return when (this.toInt() and 0xff) {
                1 -> "zh-cn"
                2 -> "zh"
                3 -> "en"
                4 -> "de"
                5 -> "ru"
                6 -> "es"
                7 -> "pt"
                8 -> "fr"
                9 -> "ja"
                10 -> "ar"
                12 -> "it"
                19 -> "hi"
                22 -> "ko"
                24 -> "fa"
                29 -> "th"
                32 -> "vi"
                else -> ""
            }
        }
    }
}

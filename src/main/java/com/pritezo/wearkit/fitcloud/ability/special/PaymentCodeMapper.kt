package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.wearkit.base.utils.FixedHashMap

import io.reactivex.rxjava3.functions.Function

/**
 * Maps a list of payment-app codes (as returned by
 * [FcSettingsFeature.requestSupportQrCodes]) into a [FixedHashMap] keyed by
 * display app name with the cached QR-code payload as value. Codes whose
 * display name is unknown to [AppCodeMapper] are skipped.
 */
internal class PaymentCodeMapper(private val cache: QrCodeCache) : Function<List<Int>, FixedHashMap<String, String>> {
    /**
     * The result follows the device's list; cached content is looked up per code.
     */
    override fun apply(t: List<Int>): FixedHashMap<String, String> {
        val result = FixedHashMap<String, String>()
        t.forEach { code ->
            val name = AppCodeMapper.getPayAppName(code)
            if (name != null) result.putUnLimit(name, cache.getContent(code))
        }
        return result
    }
}

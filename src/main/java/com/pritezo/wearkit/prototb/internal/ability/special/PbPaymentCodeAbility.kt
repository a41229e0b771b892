/*
 * Supplies the payment-code flavour of QrCodeAbility, using the feature name "payment_code" and 0
 * as its third argument. It provides the two-way mapping between the device's integer type codes
 * and WearKit string keys. request and set only delegate to the inherited getStatus and
 * applyStatus. Support is read from device ability bit 8.
 */
package com.pritezo.wearkit.prototb.internal.ability.special

import com.pritezo.wearkit.apis.ability.special.WKPaymentCodeAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class PbPaymentCodeAbility(
    connector: PbConnector
) : QrCodeAbility(connector, FEATURE_NAME, 0), WKPaymentCodeAbility {

    override val compat = object : WKPaymentCodeAbility.Compat {
        override fun isSupport(): Boolean {
            // Ability bit 8 marks payment code support
            return PbDeviceAbility.isAbilityFlagSet(
                connector.deviceInfoManager.ability,
                "connector.configFeature.getDeviceInfo().ability",
                8
            )
        }
    }

    /**
     * Maps codes 0–9 to keys and returns null for any other code. This is the inverse of
     * wkKeyToType; for example, 6 gives "Gpay", which maps back to 6.
     */
    override fun typeToWKKey(type: Int): String? {
        return when (type) {
            TYPE_QQ -> "QQ"
            TYPE_WECHAT -> "Wechat"
            TYPE_ALIPAY -> "Alipay"
            TYPE_PAYPAL -> "Paypal"
            TYPE_PAYTM -> "Paytm"
            TYPE_PHONEPE -> "PhonePe"
            TYPE_GPAY -> "Gpay"
            TYPE_BHIM -> "BHIM"
            TYPE_MOMO -> "MOMO"
            TYPE_ZALO -> "Zalo"
            else -> null
        }
    }

    /**
     * Matching is exact and case-sensitive, so "gpay" or any unlisted key returns null.
     */
    override fun wkKeyToType(key: String): Int? {
        return when (key) {
            "QQ" -> TYPE_QQ
            "Wechat" -> TYPE_WECHAT
            "Alipay" -> TYPE_ALIPAY
            "Paypal" -> TYPE_PAYPAL
            "Paytm" -> TYPE_PAYTM
            "PhonePe" -> TYPE_PHONEPE
            "Gpay" -> TYPE_GPAY
            "BHIM" -> TYPE_BHIM
            "MOMO" -> TYPE_MOMO
            "Zalo" -> TYPE_ZALO
            else -> null
        }
    }

    override fun request(): Single<FixedHashMap<String, String>> {
        return getStatus()
    }

    override fun set(map: FixedHashMap<String, String>): Completable {
        return applyStatus(map)
    }

    companion object {
        const val FEATURE_NAME = "payment_code"
        /**
         * TYPE_ZERO has the same value as TYPE_QQ, so code 0 always maps to "QQ".
         */
        const val TYPE_ZERO = 0
        const val TYPE_QQ = 0
        const val TYPE_WECHAT = 1
        const val TYPE_ALIPAY = 2
        const val TYPE_PAYPAL = 3
        const val TYPE_PAYTM = 4
        const val TYPE_PHONEPE = 5
        const val TYPE_GPAY = 6
        const val TYPE_BHIM = 7
        const val TYPE_MOMO = 8
        const val TYPE_ZALO = 9
    }
}

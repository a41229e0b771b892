/*
 * Provides the business-card ability on top of QrCodeAbility, which is configured with the cache
 * file name "business_card" and type 1. Two mirror tables translate between the device's numeric
 * entry codes, 256 through 269, and string keys. request and set delegate to the inherited
 * getStatus and applyStatus, which presumably rely on these translations. Support is read from
 * device ability flag 9.
 */
package com.pritezo.wearkit.prototb.internal.ability.special

import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * The constants are passed up to QrCodeAbility, so this subclass adds only key mapping and the
 * support check.
 */
internal class BusinessCardAbility(
    connector: PbConnector
) : QrCodeAbility(
    connector = connector,
    cacheFileName = FEATURE_NAME,
    type = DEFAULT_VERSION
), WKBusinessCardAbility {

    companion object {
        private const val FEATURE_NAME = "business_card"
        private const val DEFAULT_VERSION = 1

        /**
         * Fourteen consecutive codes, 256 to 269. Each must appear in both typeToWKKey and
         * wkKeyToType, or one direction of the mapping will drop that entry.
         */
        private const val QQ_CODE = 256
        private const val WECHAT_CODE = 257
        private const val ALIPAY_CODE = 258
        private const val FACEBOOK_CODE = 259
        private const val WHATSAPP_CODE = 260
        private const val X_CODE = 261
        private const val INSTAGRAM_CODE = 262
        private const val LINE_CODE = 263
        private const val SKYPE_CODE = 264
        private const val EMAIL_CODE = 265
        private const val PHONE_CODE = 266
        private const val LINKEDIN_CODE = 267
        private const val FACEBOOK_MESSENGER_CODE = 268
        private const val SNAPCHAT_CODE = 269
    }

    private class BusinessCardCompatImpl(
        private val connector: PbConnector
    ) : WKBusinessCardAbility.Compat {
        /**
         * A getter, so the flag is re-evaluated from deviceInfoManager.ability on every read
         * instead of being fixed at construction.
         */
        override val isSupport: Boolean
            get() = PbDeviceAbility.isAbilityFlagSet(
                connector.deviceInfoManager.ability,
                "connector.configFeature.getDeviceInfo().ability",
                9
            )
    }

    /**
     * Created once per ability instance; isSupport still reads live values through its getter.
     */
    override val compat: WKBusinessCardAbility.Compat = BusinessCardCompatImpl(connector)

    /**
     * Codes outside the table map to null. For example, 270 gives null, as does any code below
     * 256.
     */
    override fun typeToWKKey(type: Int): String? {
        return when (type) {
            QQ_CODE -> "QQ"
            WECHAT_CODE -> "Wechat"
            ALIPAY_CODE -> "Alipay"
            FACEBOOK_CODE -> "Facebook"
            WHATSAPP_CODE -> "WhatsApp"
            X_CODE -> "X"
            INSTAGRAM_CODE -> "Instagram"
            LINE_CODE -> "Line"
            SKYPE_CODE -> "Skype"
            EMAIL_CODE -> "Email"
            PHONE_CODE -> "Phone"
            LINKEDIN_CODE -> "Linkedin"
            FACEBOOK_MESSENGER_CODE -> "FacebookMessenger"
            SNAPCHAT_CODE -> "Snapchat"
            else -> null
        }
    }

    /**
     * Exact, case-sensitive inverse of typeToWKKey. "Linkedin" gives 267, but "linkedin" or
     * "LinkedIn" gives null.
     */
    override fun wkKeyToType(key: String): Int? {
        return when (key) {
            "QQ" -> QQ_CODE
            "Wechat" -> WECHAT_CODE
            "Alipay" -> ALIPAY_CODE
            "Facebook" -> FACEBOOK_CODE
            "WhatsApp" -> WHATSAPP_CODE
            "X" -> X_CODE
            "Instagram" -> INSTAGRAM_CODE
            "Line" -> LINE_CODE
            "Skype" -> SKYPE_CODE
            "Email" -> EMAIL_CODE
            "Phone" -> PHONE_CODE
            "Linkedin" -> LINKEDIN_CODE
            "FacebookMessenger" -> FACEBOOK_MESSENGER_CODE
            "Snapchat" -> SNAPCHAT_CODE
            else -> null
        }
    }

    /**
     * Reads the current entries through the inherited QrCodeAbility status call.
     */
    override fun request(): Single<FixedHashMap<String, String>> {
        return getStatus()
    }

    /**
     * Writes the map through the inherited QrCodeAbility status call.
     */
    override fun set(map: FixedHashMap<String, String>): Completable {
        return applyStatus(map)
    }
}

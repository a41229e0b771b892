/*
 * Adapts the QR-code base ability to the Titan API by forwarding requests and updates to the
 * inherited getStatus and applyStatus, registered under the name and type in the companion object.
 * Support is read from a device ability flag, and both key/type conversion hooks return null for
 * every input.
 */
package com.pritezo.wearkit.prototb.internal.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.TitanAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.ability.special.QrCodeAbility
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class TitanAbilityImpl(connector: PbConnector) : QrCodeAbility(connector, ABILITY_NAME, ABILITY_TYPE), TitanAbility {

    override val compat: TitanAbility.Compat = QrCodeCompat(connector)

    /**
     * Returns null for any key, and typeToWKKey below does the same for any type; what the base
     * does with null is decided by QrCodeAbility.
     */
    override fun wkKeyToType(key: String): Int? {
        return null
    }

    override fun typeToWKKey(type: Int): String? {
        return null
    }

    /**
     * The map returned is whatever the base getStatus produces.
     */
    override fun requestQrCode(): Single<FixedHashMap<String, String>> {
        return getStatus()
    }

    /**
     * The whole map is forwarded to the base applyStatus unchanged.
     */
    override fun setQrCode(map: FixedHashMap<String, String>): Completable {
        return applyStatus(map)
    }

    private class QrCodeCompat(private val connector: PbConnector) : TitanAbility.Compat {
        /**
         * Re-read from the current device info on each access, so it follows the connected device
         * without caching.
         */
        override val isSupportQrCode: Boolean
            get() = PbDeviceAbility.isAbilityFlagSet(
                connector.deviceInfoManager.deviceInfo,
                "connector.configFeature.getDeviceInfo().ability",
                37
            )
    }

    /**
     * These values are passed to the QrCodeAbility constructor.
     */
    companion object {
        const val ABILITY_NAME = "titan_qr_code"
        const val ABILITY_TYPE = 2
    }
}

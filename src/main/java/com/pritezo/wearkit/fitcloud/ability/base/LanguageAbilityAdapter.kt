/*
 * Passes language queries and changes straight to the connector's settings feature, with languages
 * as raw byte codes.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class LanguageAbilityAdapter(connector: FcConnector) : WKLanguageAbility {

    private val connector: FcConnector = connector

    override val compat: WKLanguageAbility.Compat = object : WKLanguageAbility.Compat {
        // Evaluated on every read, so it follows the current device's reported features rather
        // than those present at construction.
        override val isSupportLanguageList: Boolean
            get() = DeviceFeatureSupport.isFeatureSupported(
                connector,
                567
            )
    }

    override fun requestLanguage(): Single<Byte> {
        return connector.settingsFeature().requestLanguage()
    }

    /**
     * Returns the list exactly as the settings feature gives it; no filtering or ordering is
     * applied here.
     */
    override fun requestSupportLanguageList(): Single<List<Byte>> {
        return connector.settingsFeature().requestSupportLanguageList()
    }

    override fun setLanguage(language: Byte): Completable {
        return connector.settingsFeature().setLanguage(language)
    }

}

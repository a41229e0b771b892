// Stand-in for the glasses/watch vendor SDK's language app (SJUniWatch.wmApps.appLanguage), not
// served: reads the device's languages from node "1040" and writes the one to use there.
package com.dornerex.sdk

import app.constants.CommandBuilder
import com.base.sdk.entity.apps.WmLanguage
import com.dornerex.sdk.entity.PayloadPackage
import io.reactivex.rxjava3.core.Single

class AppLanguage(private val watch: SJUniWatch) {
    private val urn = CommandBuilder.packFourBytes(0x31, 0x30, 0x34, 0x30)

    /** The device's languages, its own one marked. */
    val syncLanguageList: Single<List<WmLanguage>>
        get() = watch.read(PayloadPackage().apply { putData(urn, ByteArray(0)) })
            .map { NodeCodec.readLanguages(it.data) }

    /** Its tag and name go to the device; true when the device took them. */
    fun setLanguage(language: WmLanguage): Single<Boolean> {
        val data = NodeCodec.string(language.bcp) + NodeCodec.string(language.name)
        return watch.write(urn, data)
    }
}

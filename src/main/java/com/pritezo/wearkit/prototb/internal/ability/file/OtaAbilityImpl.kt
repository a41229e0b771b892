/*
 * Sends a local file to the device as a file Uri through the OTA transfer manager with type OTA,
 * passing on the manager's integer progress stream.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.prototb.internal.PbConnector
import io.reactivex.rxjava3.core.Observable
import java.io.File

internal class OtaAbilityImpl(val connector: PbConnector) : WKOtaAbility {
    override fun ota(file: File): Observable<Int> {
        return connector.otaManager.transferFile(Uri.fromFile(file), OtaSendProcess.Type.OTA)
    }
}

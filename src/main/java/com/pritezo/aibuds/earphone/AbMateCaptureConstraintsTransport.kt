package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.pritezo.aibuds.MyApplication
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Observable

/**
 * The capture constraints over the earphone kit: its connector's state, and the info entries that
 * the device comm manager hands on. Every required type is asked for in each request sent.
 */
class AbMateCaptureConstraintsTransport(
    private val sdk: () -> AbMateSDK = { MyApplication.abMateSDK },
) : CaptureConstraintsTransport {

    private val requiredInfoTypes = LinkedHashSet<Byte>()

    private val commManager: DefaultDeviceCommManager
        get() = sdk().abMateManager.repository.deviceCommManager

    override fun observeConnectorState(): Observable<ConnectorState> = sdk().connector.observeConnectorState()

    override fun registerInfoCallback(infoType: Byte, callback: (ByteArray) -> Unit) {
        commManager.registerInfoCallback(infoType, callback)
    }

    @Synchronized
    override fun addRequiredInfoType(infoType: Byte) {
        requiredInfoTypes += infoType
    }

    @Synchronized
    override fun send(request: DeviceInfoRequest) {
        requiredInfoTypes.forEach { request.requireInfo(it) }
        commManager.sendRequest(request)
    }
}

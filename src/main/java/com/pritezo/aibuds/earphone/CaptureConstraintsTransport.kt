/*
 * Abstracts the device link the manager needs: connection state, a reply callback for each type,
 * and sending requests. This lets another implementation be passed in.
 */
package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Observable

interface CaptureConstraintsTransport {
    fun observeConnectorState(): Observable<ConnectorState>
    fun registerInfoCallback(infoType: Byte, callback: (ByteArray) -> Unit)
    fun addRequiredInfoType(infoType: Byte)
    fun send(request: DeviceInfoRequest)
}

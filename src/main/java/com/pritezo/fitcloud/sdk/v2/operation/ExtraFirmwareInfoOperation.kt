/*
 * Fetches extended firmware info from the device and keeps the decoded reply in extraFirmwareInfo.
 * send supplies the request packet and receive names the reply to wait for. receiveCompose maps
 * each reply through ExtraFirmwareInfoMapper, which overwrites the field.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcExtraFirmwareInfo
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.functions.Function

internal class ExtraFirmwareInfoOperation(
    var deviceInfo: FcDeviceInfo
) : FcAbsResponseOperation<Unit>() {

    /**
     * Holds the default instance until a reply passes through the mapper. It stays unchanged if
     * mapping fails, because the error is turned into completion.
     */
    var extraFirmwareInfo = FcExtraFirmwareInfo()

    override val receive: FcProtocolPacket?
        get() {
            // Returns null when the device does not report EXTRA_FIRMWARE_INFO support. Otherwise
            // it returns the fixed reply packet to wait for.
            if (!deviceInfo.isSupportFeature(FcDeviceInfo.Feature.EXTRA_FIRMWARE_INFO)) {
                return null
            }
            return FcProtocolPacket(
                2,
                -24
            )
        }

    override val send: FcProtocolPacket
        get() {
            return FcProtocolPacket(2, -25)
        }

    /**
     * 接收拓展固件信息，出错时直接完成
     */
    override var receiveCompose: ObservableTransformer<FcProtocolPacket, Unit> = ObservableTransformer {
        it.map(ExtraFirmwareInfoMapper(this))
            .onErrorComplete()
    }

    private class ExtraFirmwareInfoMapper(
        private val operation: ExtraFirmwareInfoOperation
    ) : Function<FcProtocolPacket, Unit> {

        /**
         * Returns Unit. Its only effect is to replace the owning operation's field with info built
         * from the packet's keyData.
         */
        override fun apply(t: FcProtocolPacket) {
            operation.extraFirmwareInfo = FcExtraFirmwareInfo(t.keyData)
        }
    }
}

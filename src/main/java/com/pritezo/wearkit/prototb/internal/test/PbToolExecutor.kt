/*
 * Sends tool commands to the device. A text quick command and a test device info record each go
 * out as a single packet through the connector. A logo image goes through the connector's
 * otaManager as a file transfer. The three methods are independent and keep no state of their own.
 */
package com.pritezo.wearkit.prototb.internal.test

import android.net.Uri

import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.apis.test.PbToolTest
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._QuickCmd
import com.pritezo.wearkit.prototb.internal.pb._TestDeviceInfo

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import java.io.File

internal class PbToolExecutor(
    private val connector: PbConnector,
) : PbToolTest {

    /**
     * Uses first argument 4 and the sendPacketOperation helper, whereas setTestDeviceInfo uses
     * sendPacketWithTimeout with first argument 2.
     */
    override fun sendQuickCmd(cmd: String): Completable {
        val packet = ProtocolPacket(
            4,
            6,
            _QuickCmd.newBuilder()
                .setCmd(cmd.substringMaxBytes(128)) // cmd is limited to 128 bytes
                .build()
                .toByteArray()
        )
        return connector.sendPacketOperation(packet)
    }

    /**
     * The caller's message is serialized exactly as given, so any field left unset is left out of
     * the payload.
     */
    override fun setTestDeviceInfo(info: _TestDeviceInfo): Completable {
        val packet = ProtocolPacket(
            2,
            82,
            info.toByteArray()
        )
        return connector.sendPacketWithTimeout(packet)
    }

    /**
     * Returns the Int stream from transferFile unchanged. Uri.fromFile only wraps the path and
     * does not check that the file exists.
     */
    override fun setLogo(file: File): Observable<Int> {
        return connector.otaManager.transferFile(
            Uri.fromFile(file),
            OtaSendProcess.Type.LOGO,
        )
    }
}

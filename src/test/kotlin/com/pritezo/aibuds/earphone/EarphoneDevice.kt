package com.pritezo.aibuds.earphone

import android.os.Looper
import com.galvozo.devicemanager.DeviceCommManager
import org.robolectric.Shadows.shadowOf

/**
 * Plays the earphone beneath the device manager: it keeps the frames the phone writes and answers
 * through the repository, as the Bluetooth link hands the device's bytes on.
 */
class EarphoneDevice(private val repository: ABMateDeviceRepository) {
    class Frame(val type: Int, val command: Int, val payload: ByteArray)

    val received = ArrayList<Frame>()

    init {
        repository.deviceCommManager.commDelegate = { bytes ->
            received += Frame(bytes[0].toInt() and 0x0F, bytes[1].toInt() and 0xFF, bytes.copyOfRange(4, bytes.size))
        }
    }

    fun last(): Frame = received.last()

    fun answer(command: Int, vararg payload: Byte) = send(DeviceCommManager.TYPE_RESPONSE, command, payload)

    fun refuse(command: Int, code: Int) = send(DeviceCommManager.TYPE_ERROR, command, byteArrayOf(code.toByte()))

    fun notify(command: Int, vararg payload: Byte) = send(DeviceCommManager.TYPE_NOTIFY, command, payload)

    /** Device-info entries, each as its type and value. */
    fun info(vararg entries: Pair<Int, ByteArray>) =
        notify(0x10, *entries.fold(ByteArray(0)) { acc, (type, value) -> acc + type.toByte() + value.size.toByte() + value })

    private fun send(type: Int, command: Int, payload: ByteArray) {
        repository.onReceiveData(DeviceCommManager.frame(type, 0, command.toByte(), payload))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

package com.pritezo.wearkit.shenju

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import app.constants.CommandBuilder
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.entity.ResponseResultType
import com.dornerex.sdk.utils.BtUtils
import com.polidea.rxandroidble3.RxBlePeripheral
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Plays the glasses over GATT: answers each node it has an answer for, a moment later as a device
 * does, and keeps what it got.
 */
class GattGlasses(val address: String) {
    val answers = HashMap<String, Pair<DataFormat, ByteArray>>()
    val received: MutableList<NodeData> = Collections.synchronizedList(ArrayList())
    val peripheral = RxBlePeripheral(address, "SJ-G1").addService(
        BluetoothGattService(UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(SJUniWatch.LINK_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(SJUniWatch.LINK_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        })

    init {
        peripheral.writes().subscribe { write ->
            val msg = MsgBean.parse(write.value)
            if (msg.cmdType != SJUniWatch.CMD_NODE) return@subscribe
            // Nodes are parsed in full, read requests too, to see what they carry.
            val nodes = PayloadPackage.fromBytes(msg.payload.copyOf().also { it[0] = 2 }).items
            received += nodes
            nodes.forEach { node -> answers[String(node.urn)]?.let { (format, data) -> answer(String(node.urn), format, data) } }
        }
        RxBlePeripheral.register(peripheral)
    }

    fun answer(urn: String, format: DataFormat, data: ByteArray) {
        val pkg = PayloadPackage().apply {
            actionType = ResponseResultType.RESPONSE_EACH.type.toByte()
            putData(urn.toByteArray(), data, format)
        }
        val body = pkg.toBytes()
        val packet = CommandBuilder.buildPacket(SJUniWatch.CMD_NODE,
            pkg.actionType.toShort(), 0, 0, 0, BtUtils.getCrc(0xffff, body, body.size), body, false)
        Schedulers.single().scheduleDirect({ peripheral.notify(SJUniWatch.LINK_NOTIFY, packet) }, 20, TimeUnit.MILLISECONDS)
    }

    fun json(urn: String, json: String) {
        answers[urn] = DataFormat.FMT_BIN to json.toByteArray()
    }

    fun status(urn: String, code: Int) {
        answers[urn] = DataFormat.FMT_ERRCODE to byteArrayOf(code.toByte())
    }
}

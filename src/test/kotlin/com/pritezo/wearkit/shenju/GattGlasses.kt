/*
 * Simulates a pair of glasses as a peripheral registered with RxBlePeripheral, with one primary
 * service holding a write and a notify characteristic. Each write is parsed as a MsgBean. File
 * commands are stored in files and acknowledged. For node commands, the payload is read as a
 * PayloadPackage and its nodes are added to received. Any node whose URN text has an entry in
 * answers gets that entry sent back as a response on the notify characteristic. The lookup happens
 * as each write arrives, so an answer a test sets midway applies to the next request.
 */
package com.pritezo.wearkit.shenju

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import app.constants.CommandBuilder
import com.dornerex.sdk.NodeCodec
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.entity.ResponseResultType
import com.dornerex.sdk.utils.BtUtils
import com.polidea.rxandroidble3.RxBlePeripheral
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Plays the glasses over GATT: answers each node it has an answer for, a moment later as a device
 * does, and keeps what it got.
 */
class GattGlasses(val address: String) {
    /**
     * Keyed by URN text such as "1001"; a second json or status call for the same URN replaces the
     * first.
     */
    val answers = HashMap<String, Pair<DataFormat, ByteArray>>()
    /**
     * These are copy-on-write lists, so a test can search them while the write handler is still
     * appending.
     */
    val received: MutableList<NodeData> = CopyOnWriteArrayList()
    val files: MutableList<MsgBean> = CopyOnWriteArrayList()
    val peripheral = RxBlePeripheral(address, "SJ-G1").addService(
        BluetoothGattService(UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(SJUniWatch.LINK_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(SJUniWatch.LINK_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        })

    init {
        peripheral.writes().subscribe { write ->
            val msg = MsgBean.parse(write.value)
            if (msg.cmdType == SJUniWatch.CMD_FILE) {
                files += msg
                // Sub id 8 gets no reply; every other file command is acknowledged under its own
                // sub id with a single zero byte.
                if (msg.cmdId.toInt() != 8) send(SJUniWatch.CMD_FILE, msg.cmdId.toInt(), byteArrayOf(0))
            }
            if (msg.cmdType != SJUniWatch.CMD_NODE) return@subscribe
            // Nodes are parsed in full, read requests too, to see what they carry.
            val nodes = PayloadPackage.fromBytes(msg.payload.copyOf().also { it[0] = 2 }).items
            received += nodes
            // Each matching node is answered in its own packet; nodes with no answer are only
            // recorded.
            nodes.forEach { node -> answers[String(node.urn)]?.let { (format, data) -> answer(String(node.urn), format, data) } }
        }
        RxBlePeripheral.register(peripheral)
    }

    fun answer(urn: String, format: DataFormat, data: ByteArray) {
        val pkg = PayloadPackage().apply {
            actionType = ResponseResultType.RESPONSE_EACH.type.toByte()
            putData(urn.toByteArray(), data, format)
        }
        send(SJUniWatch.CMD_NODE, pkg.actionType.toInt(), pkg.toBytes())
    }

    /**
     * The CRC runs over the whole body starting from 0xffff, and the notify is scheduled 20 ms
     * later on RxJava's single-thread scheduler.
     */
    fun send(cmdType: Byte, subType: Int, body: ByteArray) {
        val packet = CommandBuilder.buildPacket(cmdType, subType.toShort(), 0, 0, 0,
            BtUtils.getCrc(0xffff, body, body.size), body, false)
        Schedulers.single().scheduleDirect({ peripheral.notify(SJUniWatch.LINK_NOTIFY, packet) }, 20, TimeUnit.MILLISECONDS)
    }

    /** The answers a device gives while a connection is set up. */
    fun answerSettings() {
        // Device info for 1001 is built from concatenated node strings: two empty strings, G1,
        // four empty strings and w360h240, followed by 32 zero bytes and one more empty string.
        // The connector test reads G1 back as the model.
        val info = (List(2) { NodeCodec.string("") } + NodeCodec.string("G1") + List(4) { NodeCodec.string("") } +
            NodeCodec.string("w360h240")).reduce(ByteArray::plus) + ByteArray(32) + NodeCodec.string("")
        answers["1001"] = DataFormat.FMT_BIN to info
        json("1002", """{"supportAutoRate":1}""")
        json("3100", """{"weightUnit":"KG","temperatureUnit":"CELSIUS","timeFormat":"TWENTY_FOUR_HOUR","distanceUnit":"KM"}""")
        json("3101", """{"isScreenWakeEnabled":true}""")
        json("2800", """{"phoneCallState":1,"msgState":1}""")
        json("3105", """{"steps":8000,"calories":300000,"distance":5000,"activityDuration":30}""")
        json("3104", """{"isEnableHrAutoMeasure":true,"maxHeartRate":180,"exerciseHeartRateAlert":{"threshold":150,"isEnable":true},"restingHeartRateAlert":{"threshold":100,"isEnable":false},"age":30}""")
        status("3106", 0)
        status("102E", 0)
    }

    fun json(urn: String, json: String) {
        answers[urn] = DataFormat.FMT_BIN to json.toByteArray()
    }

    /**
     * Only the low byte of code is sent.
     */
    fun status(urn: String, code: Int) {
        answers[urn] = DataFormat.FMT_ERRCODE to byteArrayOf(code.toByte())
    }
}

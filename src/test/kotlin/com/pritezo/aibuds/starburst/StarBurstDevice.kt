package com.pritezo.aibuds.starburst

import com.pellanex.sdk.utils.BleDataTool
import com.pritezo.aibuds.abmate.AbMateLink
import com.pritezo.aibuds.earphone.AICmdUtils
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Plays the StarBurst side of an AI device (earphones, glasses or a watch) in its Bluetooth
 * exchange with the phone's StarBurst SDK, whatever link carries the frames: [fromPhone] takes a
 * frame that the phone sent, [send] carries the device's frames to the phone. It answers the init
 * request with its link settings and its information, then asks to connect with its product key
 * and device name, and answers the SDK's agent messages (cmd 65, JSON by "sid"): FGS (it holds its
 * credentials), FND (its token request, signed with its device secret) and TKN (the request
 * signature for the token that the cloud gave). Frames: `A5, flags, msgId (2 bytes LE), 0, 0`,
 * the command, the data.
 */
internal class StarBurstDevice(
    val productKey: String = "pk1",
    val deviceName: String = "dev1",
    val deviceSecret: String = "secret1",
    private val send: (ByteArray) -> Unit,
) {
    /** The agent messages that the phone sent, in order. */
    val messages = CopyOnWriteArrayList<JSONObject>()

    /** The voice chat messages (cmd 74) that the phone sent, in order. */
    val voiceChat = CopyOnWriteArrayList<ByteArray>()

    private var msgId = 0x100
    private var connectAsked = false

    fun fromPhone(frame: ByteArray) {
        val data = BleDataTool.byte2BleData(frame) ?: return
        val cmd = data.blePayload.cmdType
        val bytes = data.blePayload.datas
        when {
            // The init request: the link settings (MTU 498, interval 24, buffers of 4 KiB).
            cmd == 79 && bytes.firstOrNull() == 0xF1.toByte() -> frame(79, ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN)
                .put(0xF0.toByte()).put(0).putShort(498).put(1).put(24).putInt(4096).put(1).putInt(4096).array())
            // The app asks for the device's information: type 0, MTU, storage and memory, then
            // (once) the device asks to connect to the cloud.
            cmd == 79 && bytes.firstOrNull() == 0.toByte() -> {
                frame(79, ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN).put(0).putShort(498).putInt(1 shl 20).putInt(4096).array())
                if (!connectAsked) {
                    connectAsked = true
                    val pk = productKey.toByteArray()
                    val dn = deviceName.toByteArray()
                    frame(79, byteArrayOf(1, 0, pk.size.toByte()) + pk + dn.size.toByte() + dn)
                }
            }
            cmd == 65 -> agent(JSONObject(String(bytes)))
            cmd == 74 -> voiceChat += bytes
        }
    }

    /** Sends the phone a voice chat message (cmd 74): its type, then its data. */
    fun sendVoiceChat(data: ByteArray) = frame(74, data)

    private var written = ByteArray(0)

    /** Takes what the phone wrote to AbMate glasses' [link]: the StarBurst frames in its AI frames. */
    fun take(link: AbMateLink) {
        written += link.drain()
        while (written.size >= AICmdUtils.HEAD_SIZE) {
            val size = AICmdUtils.frameLength(written, written.size)
            if (size < 0 || written.size < size) break
            fromPhone(written.copyOfRange(AICmdUtils.HEAD_SIZE, size - 2))
            written = written.copyOfRange(size, written.size)
        }
    }

    private fun agent(message: JSONObject) {
        messages += message
        val answer = when (message.getString("sid")) {
            "FGS" -> JSONObject().put("code", 0)
            "FND" -> {
                val timestamp = System.currentTimeMillis().toString()
                JSONObject().put("productKey", productKey).put("deviceName", deviceName).put("timestamp", timestamp)
                    .put("password", tokenSign(productKey, deviceName, timestamp, deviceSecret))
            }
            "TKN" -> JSONObject().put("sign", hmac("HmacSHA256", deviceSecret,
                "appId=${message.getString("appId")}&token=${message.getString("token")}&productKey=$productKey&deviceName=$deviceName&timestamp=${message.getString("timestamp")}"))
            else -> return
        }
        frame(65, answer.put("sid", message.getString("sid")).toString().toByteArray())
    }

    private fun frame(cmd: Int, data: ByteArray) {
        val id = msgId++
        send(byteArrayOf(0xA5.toByte(), 0, id.toByte(), (id shr 8).toByte(), 0, 0, cmd.toByte()) + data)
    }

    companion object {
        /** The device's signature of its token request, which the cloud checks with the secret they share. */
        fun tokenSign(productKey: String, deviceName: String, timestamp: String, secret: String) =
            hmac("HmacSHA1", secret, "deviceName${deviceName}productKey${productKey}timestamp$timestamp")

        fun hmac(algorithm: String, key: String, text: String): String {
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(key.toByteArray(), algorithm))
            return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}

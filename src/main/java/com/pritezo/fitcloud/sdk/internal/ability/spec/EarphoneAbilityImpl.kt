/*
 * Implements the earphone ability on top of FcConnectorImpl by turning each call into either a
 * request/reply exchange or a filtered view of the connector's message stream. Getters and setters
 * build an FcProtocolPacket whose first value is 8, pass it with the expected reply packet to
 * sendSingleResponse, and then decode the reply with one of the stateless Function objects or
 * validate it with a Consumer checker. Observers filter connector.messageSubject by FcMessageType
 * and decode the pushed data. Capability flags read the connector's feature configuration on each
 * access. The class keeps no state of its own beyond the connector.
 */
package com.pritezo.fitcloud.sdk.internal.ability.spec

import com.pritezo.fitcloud.sdk.apis.ability.spec.FcEarphoneAbility
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.v2.features.ByteTriple
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.special.FcBluetoothInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEarphoneInfo
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit

/**
 * Every method returns a newly assembled Rx chain over the shared connector, so the work happens
 * only when the caller subscribes.
 */
internal class EarphoneAbilityImpl(val connector: FcConnectorImpl) : FcEarphoneAbility {

    /**
     * These flags use custom getters rather than stored values, so each read asks featureSupport
     * again and follows whatever feature configuration the connector holds at that moment.
     */
    override val isSupportEarphoneCommand: Boolean
        get() = connector.featureConfig.featureSupport.isSupportFeature(FcDeviceInfo.Feature.SUPPORT_EARPHONE_COMMAND)
    override val isEarphoneSupportCustomKey: Boolean
        get() = connector.featureConfig.featureSupport.isSupportFeature(FcDeviceInfo.Feature.EARPHONE_SUPPORT_CUSTOM_KEY)
    override val isEarphoneSupportOTA: Boolean
        get() = connector.featureConfig.featureSupport.isSupportFeature(FcDeviceInfo.Feature.EARPHONE_SUPPORT_OTA)
    override val isSupportFindCase: Boolean
        get() = connector.featureConfig.featureSupport.isSupportFeature(FcDeviceInfo.Feature.FIND_DEVICE)
    override val isSupportTimeFormat: Boolean
        get() = connector.featureConfig.featureSupport.isSupportFeature(FcDeviceInfo.Feature.TIME_FORMAT)
    override fun isSupportOfflineSpeech(): Boolean =
        connector.featureConfig.featureSupport.isSupportFeature(FcDeviceInfo.Feature.SUPPORT_OFFLINE_SPEECH)

    override fun getEarphoneInfo(): Single<FcEarphoneInfo> {
        // When the link is not CONNECTED, no packet is sent and an all-false, zero-level
        // FcEarphoneInfo is emitted at once, the same value observeEarphoneStateInfo emits on
        // disconnect.
        if (connector.connector.state != ConnectorState.CONNECTED) {
            return Single.just(FcEarphoneInfo(false, false, false, false, false, false, 0, 0))
        } else {
            // Request key 98 is paired with reply key 99, and EarphoneInfoMapper turns the reply's
            // keyData into the result or a FcFormatException.
            return sendSingleResponse(connector, FcProtocolPacket(8, 98), FcProtocolPacket(8, 99))
                .map(EarphoneInfoMapper)
        }
    }

    override fun observeEarphoneStateInfo(): Observable<FcEarphoneInfo> {
        // Pushed earphone-info messages use the same six-byte layout that EarphoneInfoMapper
        // decodes, so a change to one decoding must be mirrored in the other.
        val earphoneState = connector.messageSubject.filter { it.type == FcMessageType.EARPHONE_EARPHONE_INFO }
            .map {
                val data = it.data as ByteArray?
                if (data == null || data.size < 6) {
                    // Throwing inside map ends the returned merged Observable with an error, so
                    // one short or missing payload stops both the message branch and the
                    // disconnect branch.
                    throw Exception("FormatException")
                }
                FcEarphoneInfo(
                    data[0].toInt() == 1,
                    data[1].toInt() == 1,
                    data[2].toInt() == 1,
                    data[3].toInt() == 1,
                    (data[4].toInt() and 0x80) != 0,
                    (data[5].toInt() and 0x80) != 0,
                    data[4].toInt() and 0x7F,
                    data[5].toInt() and 0x7F
                )
            }

        // Every DISCONNECTED state is turned into the same empty FcEarphoneInfo, which lets
        // subscribers clear their view without a separate state listener.
        val disconnected = connector.connector.observeState()
            .filter { it == ConnectorState.DISCONNECTED }
            .map { FcEarphoneInfo(false, false, false, false, false, false, 0, 0) }

        return Observable.merge(
            earphoneState,
            disconnected,
        )
    }

    override fun getEarphoneVersionInfo(): Single<String> {
        return sendSingleResponse(connector, FcProtocolPacket(8, 101), FcProtocolPacket(8, 102))
            .map(VersionInfoMapper)
    }

    override fun findEarphone(left: Boolean, right: Boolean): Completable {
        // Maps the two flags to one side byte: both true gives 0, left only gives 1, right only
        // gives 2, and both false gives 3.
        val side = if (left && right) 0 else if (left && !right) 1 else if (!left && right) 2 else 3
        // FindEarphoneAckChecker checks only that the reply carries at least one byte, and
        // ignoreElement then drops the packet so the Completable just completes or errors.
        return sendSingleResponse(connector, FcProtocolPacket(8, 105, byteArrayOf(side.toByte())), FcProtocolPacket(8, 106))
            .doOnSuccess(FindEarphoneAckChecker)
            .ignoreElement()
    }

    override fun getFindEarphoneState(): Single<Pair<Int, Int>> {
        return sendSingleResponse(connector, FcProtocolPacket(8, 103), FcProtocolPacket(8, 104))
            .map(FindEarphoneStateMapper)
    }

    override fun observeFindEarphoneState(): Observable<Int> {
        return connector.messageSubject.filter { it.type == FcMessageType.EARPHONE_FIND_STATE }
            .map(FindEarphoneMessageMapper)
    }

    override fun setNoiseReductionMode(mode: Int): Completable {
        // mode.toByte() keeps only the low eight bits, so for example 300 is sent as 44.
        return sendSingleResponse(
            connector,
            FcProtocolPacket(8, 90, byteArrayOf(mode.toByte())),
            FcProtocolPacket(8, 91)
        ).doOnSuccess(NoiseReductionAckChecker).ignoreElement()
    }

    override fun observeNoiseReductionMode(): Observable<Int> {
        return connector.messageSubject.filter { it.type == FcMessageType.EARPHONE_NR_MODE }
            .map(NoiseReductionMessageMapper)
    }

    override fun getNoiseReductionMode(): Single<Int> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(8, 88),
            FcProtocolPacket(8, 89)
        ).map(NoiseReductionModeMapper)
    }

    override fun setLowDelayMode(mode: Int): Completable {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(8, 95, byteArrayOf(mode.toByte())),
            FcProtocolPacket(8, 96)
        )
            .doOnSuccess(LowDelayModeAckChecker)
            .ignoreElement()
    }

    override fun getLowDelayMode(): Single<Int> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(8, 93),
            FcProtocolPacket(8, 94)
        ).map(LowDelayModeMapper)
    }

    override fun observeLowDelayMode(): Observable<Int> {
        return connector.messageSubject.filter { it.type == FcMessageType.EARPHONE_LOW_DELAY_MODE }
            .map(LowDelayModeMessageMapper)
    }

    override fun getEQCode(): Single<Int> {
        return sendSingleResponse(connector, FcProtocolPacket(8, 83), FcProtocolPacket(8, 84))
            .map(EQCodeMapper)
    }

    override fun setEQCode(code: Int): Completable {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(8, 85, byteArrayOf(code.toByte())),
            FcProtocolPacket(8, 86)
        )
            .doOnSuccess(EQCodeAckChecker)
            .ignoreElement()
    }

    override fun observeEQCode(): Observable<Int> {
        return connector.messageSubject.filter { it.type == FcMessageType.EARPHONE_EQ_MODE }
            .map(EQCodeMessageMapper)
    }

    override fun getEarphoneBluetoothInfo(): Single<FcBluetoothInfo> {
        // The 750 ms timeout applies to this exchange only, and if no reply arrives in time the
        // Single fails with a TimeoutException before BluetoothInfoMapper runs.
        return sendSingleResponse(connector, FcProtocolPacket(8, 0x8F.toByte()), FcProtocolPacket(8, 0x90.toByte()))
            .timeout(750, TimeUnit.MILLISECONDS)
            .map(BluetoothInfoMapper)
    }

    override fun setOfflineSpeechState(enabled: Boolean): Completable {
        // This setter waits for no reply packet and sends 1 for enabled or 0 for disabled;
        // completion depends entirely on PacketSender.send.
        return PacketSender.send(
            8, 0x8A.toByte(), byteArrayOf(if (enabled) 1 else 0), connector
        )
    }

    override fun getOfflineSpeechState(): Single<Boolean> {
        return sendSingleResponse(
            connector, FcProtocolPacket(8, 0x8B.toByte()), FcProtocolPacket(8, 0x8C.toByte())
        )
            .map(OfflineSpeechStateMapper)
    }

    override fun setAIChatState(state: Int): Single<Int> {
        // Wraps the requested state in a ByteTriple, sends it through exchangeAIChatState, and
        // returns the state carried in the reply, which need not match the value that was sent.
        return exchangeAIChatState(ByteTriple(state))
            .map(AIChatResultStateMapper)
    }

    override fun observeAIChatState(): Observable<Int> {
        return connector.messageSubject.filter { it.type == FcMessageType.EARPHONE_AI_CHAT_STATE }
            .map(AIChatStateMapper)
    }

    /**
     * Not part of the overridden interface surface shown here; it sends the triple's bytes with
     * key 111, waits for key 112, and leaves all decoding of the reply to ByteTriple.parse.
     */
    fun exchangeAIChatState(triple: ByteTriple): Single<ByteTriple> {
        return sendSingleResponse(
            connector, FcProtocolPacket(8, 111, triple.toBytes()), FcProtocolPacket(8, 112)
        )
            .map(AIChatInfoParser)
    }

    // region Mappers

    private object EarphoneInfoMapper : Function<FcProtocolPacket, FcEarphoneInfo> {
        override fun apply(it: FcProtocolPacket): FcEarphoneInfo {
            val keyData = it.keyData
            // At least six bytes are required; bytes 0 to 3 are single flags that count as true
            // only when they equal exactly 1.
            if (keyData == null || keyData.size < 6) throw FcFormatException(it)
            // Bytes 4 and 5 each pack a flag in bit 7 and a value in bits 0 to 6. For example,
            // byte 0x85 is -123 after toInt(), so and 0x80 is nonzero, giving true, and and 0x7F
            // gives 5.
            return FcEarphoneInfo(
                keyData[0].toInt() == 1,
                keyData[1].toInt() == 1,
                keyData[2].toInt() == 1,
                keyData[3].toInt() == 1,
                (keyData[4].toInt() and 0x80) != 0,
                (keyData[5].toInt() and 0x80) != 0,
                keyData[4].toInt() and 0x7F,
                keyData[5].toInt() and 0x7F
            )
        }
    }

    private object VersionInfoMapper : Function<FcProtocolPacket, String> {
        override fun apply(it: FcProtocolPacket): String {
            val keyData = it.keyData
            if (keyData == null || keyData.size < 3) throw FcFormatException(it)
            // Three bytes become a dotted string, so bytes 1, 2, 10 give "1.2.10". Because toInt()
            // is signed, a byte above 0x7F prints as a negative number.
            return "${keyData[0].toInt()}.${keyData[1].toInt()}.${keyData[2].toInt()}"
        }
    }

    private object FindEarphoneStateMapper : Function<FcProtocolPacket, Pair<Int, Int>> {
        override fun apply(it: FcProtocolPacket): Pair<Int, Int> {
            val keyData = it.keyData
            if (keyData == null || keyData.size < 2) throw FcFormatException(it)
            // The first two bytes come back as signed values in the range -128 to 127, in reply
            // order.
            return Pair(keyData[0].toInt(), keyData[1].toInt())
        }
    }

    private object NoiseReductionModeMapper : Function<FcProtocolPacket, Int> {
        override fun apply(it: FcProtocolPacket): Int {
            val keyData = it.keyData
            if (keyData == null || keyData.isEmpty()) throw FcFormatException(it)
            // This mapper, LowDelayModeMapper and EQCodeMapper share one rule: a missing or empty
            // payload raises FcFormatException, and otherwise the signed first byte is returned.
            return keyData[0].toInt()
        }
    }

    private object LowDelayModeMapper : Function<FcProtocolPacket, Int> {
        override fun apply(it: FcProtocolPacket): Int {
            val keyData = it.keyData
            if (keyData == null || keyData.isEmpty()) throw FcFormatException(it)
            return keyData[0].toInt()
        }
    }

    private object EQCodeMapper : Function<FcProtocolPacket, Int> {
        override fun apply(it: FcProtocolPacket): Int {
            val keyData = it.keyData
            if (keyData == null || keyData.isEmpty()) throw FcFormatException(it)
            return keyData[0].toInt()
        }
    }

    private object BluetoothInfoMapper : Function<FcProtocolPacket, FcBluetoothInfo> {
        override fun apply(it: FcProtocolPacket): FcBluetoothInfo {
            val keyData = it.keyData
            if (keyData == null || keyData.size < 7) throw FcFormatException(it)
            // 6 bytes address, 1 byte name length, then the UTF-8 name
            val address = String.format(
                "%02X:%02X:%02X:%02X:%02X:%02X",
                keyData[0], keyData[1], keyData[2], keyData[3], keyData[4], keyData[5]
            )
            // and 0xFF reads the length as unsigned, so lengths from 128 to 255 stay positive.
            val nameLength = keyData[6].toInt() and 0xFF
            // The name is decoded only when every claimed byte is present. For example, 12 bytes
            // with a length of 5 gives 5 + 7 = 12, so bytes 7 to 11 are read; a length of 6 would
            // give an empty name.
            val name = if (nameLength > 0 && keyData.size >= nameLength + 7) {
                String(keyData, 7, nameLength, Charsets.UTF_8)
            } else {
                ""
            }
            return FcBluetoothInfo(name, address)
        }
    }

    private object EQCodeMessageMapper : Function<FcMessageInfo, Int> {
        override fun apply(it: FcMessageInfo): Int {
            // Pushed EQ messages never fail the stream: any extra bytes are ignored, and a null or
            // empty payload maps to -1.
            val data = it.data as ByteArray?
            if (data != null && data.isNotEmpty()) {
                return data[0].toInt()
            }
            // -1 signals a missing payload to subscribers, as it does in the noise-reduction and
            // low-delay message mappers.
            return -1
        }
    }

    private object FindEarphoneMessageMapper : Function<FcMessageInfo, Int> {
        override fun apply(it: FcMessageInfo): Int {
            val data = it.data as ByteArray?
            if (data == null || data.isEmpty()) {
                // Unlike the EQ, noise-reduction and low-delay message mappers, this one errors
                // the Observable on an empty payload instead of emitting -1.
                throw Exception("FormatException")
            }
            return data[0].toInt()
        }
    }

    private object NoiseReductionMessageMapper : Function<FcMessageInfo, Int> {
        override fun apply(it: FcMessageInfo): Int {
            val data = it.data as ByteArray?
            if (data != null && data.isNotEmpty()) {
                return data[0].toInt()
            }
            return -1
        }
    }

    private object LowDelayModeMessageMapper : Function<FcMessageInfo, Int> {
        override fun apply(it: FcMessageInfo): Int {
            val data = it.data as ByteArray?
            if (data != null && data.isNotEmpty()) {
                return data[0].toInt()
            }
            return -1
        }
    }

    private object OfflineSpeechStateMapper : Function<FcProtocolPacket, Boolean> {
        override fun apply(it: FcProtocolPacket): Boolean {
            val keyData = it.keyData ?: throw FcFormatException(it)
            // Only a first byte equal to exactly 1 counts as enabled; every other value reads as
            // disabled.
            return keyData[0].toInt() == 1
        }
    }

    private object AIChatResultStateMapper : Function<ByteTriple, Int> {
        override fun apply(it: ByteTriple): Int {
            return it.state
        }
    }

    private object AIChatStateMapper : Function<FcMessageInfo, Int> {
        override fun apply(it: FcMessageInfo): Int {
            // Pushed AI-chat data is expected to be a ByteTriple already; any other type, or null,
            // maps to 0 instead of raising an error.
            return (it.data as? ByteTriple)?.state ?: 0
        }
    }

    private object AIChatInfoParser : Function<FcProtocolPacket, ByteTriple> {
        override fun apply(it: FcProtocolPacket): ByteTriple {
            // The reply's keyData goes to ByteTriple.parse unchecked, so whatever that method does
            // with null or short input decides how this exchange fails.
            return ByteTriple.parse(it.keyData)
        }
    }

    // endregion

    // region Checkers

    private object FindEarphoneAckChecker : Consumer<FcProtocolPacket> {
        override fun accept(it: FcProtocolPacket) {
            val keyData = it.keyData ?: throw FcFormatException(it)
            // The find acknowledgement only has to be non-empty; its content is not checked,
            // unlike the other checkers, which also test the first byte.
            if (keyData.isEmpty()) throw FcFormatException(it)
        }
    }

    private object NoiseReductionAckChecker : Consumer<FcProtocolPacket> {
        override fun accept(it: FcProtocolPacket) {
            val keyData = it.keyData ?: throw FcFormatException(it)
            if (keyData.isEmpty()) throw FcFormatException(it)
            // A first byte other than 0x01 is treated as a refusal by the earphone, and the error
            // thrown in doOnSuccess makes setNoiseReductionMode's Completable fail.
            if (keyData[0].toInt() != 0x01) {
                throw IllegalStateException("set Noise Reduction Mode failed")
            }
        }
    }

    private object LowDelayModeAckChecker : Consumer<FcProtocolPacket> {
        override fun accept(it: FcProtocolPacket) {
            val keyData = it.keyData ?: throw FcFormatException(it)
            if (keyData.isEmpty()) throw FcFormatException(it)
            // Follows the same rule as the noise-reduction checker: the reply must be non-empty
            // and must start with 0x01, or the setter's Completable fails.
            if (keyData[0].toInt() != 0x01) {
                throw IllegalStateException("set Low Delay Mode failed")
            }
        }
    }

    private object EQCodeAckChecker : Consumer<FcProtocolPacket> {
        override fun accept(it: FcProtocolPacket) {
            val keyData = it.keyData ?: throw FcFormatException(it)
            if (keyData.isEmpty()) throw FcFormatException(it)
            // EQ acknowledgements follow the same rule: anything other than a leading 0x01 fails
            // setEQCode with an IllegalStateException.
            if (keyData[0].toInt() != 0x01) {
                throw IllegalStateException("set EQ Code failed")
            }
        }
    }
    // endregion
}

/*
 * Keeps an in-memory cache of a wearable's configuration messages and keeps it in step with the
 * device over command 2. Values arrive by three routes: a full _Configs snapshot parsed by
 * applyConfigs as packets pass through this operation's transformer, single configs that the
 * device pushes and that the packet subscription handles, and the send methods, which write the
 * cache only after their Completable completes. Every cache change is announced as a type byte on
 * one private subject. Each observe method filters that stream for its own type and re-reads the
 * current field. Only deviceInfo is persisted, through internalStorage, and dispose stops the push
 * handling.
 */
package com.pritezo.wearkit.prototb.internal.builtin

import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.commonResponse
import com.pritezo.wearkit.prototb.internal.operation.RetryPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._BloodOxygenConfig
import com.pritezo.wearkit.prototb.internal.pb._BloodPressureConfig
import com.pritezo.wearkit.prototb.internal.pb._Configs
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.pb._DndConfig
import com.pritezo.wearkit.prototb.internal.pb._FunctionConfig
import com.pritezo.wearkit.prototb.internal.pb._GoalConfig
import com.pritezo.wearkit.prototb.internal.pb._HeartRateConfig
import com.pritezo.wearkit.prototb.internal.pb._NotificationConfig
import com.pritezo.wearkit.prototb.internal.pb._PressureConfig
import com.pritezo.wearkit.prototb.internal.pb._RaiseWakeupConfig
import com.pritezo.wearkit.prototb.internal.pb._UnitConfig
import com.pritezo.wearkit.prototb.internal.pb._WomenHealthConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber

/**
 * connector supplies both the incoming packet stream and the commonResponse call used by every
 * send. internalStorage is read once, at construction, to seed deviceInfo, and written only when a
 * snapshot brings a different deviceInfo.
 */
internal class ProtoConfigStore(private val connector: PbConnector, private val internalStorage: ScreenJsonWriter) :
    RetryPacketOperation() {
    companion object {
        const val TAG = "Pb#Config"

        // Change types emitted on the internal subject
        const val TYPE_DEVICE_INFO: Byte = 1
        const val TYPE_FUNCTION: Byte = 2
        const val TYPE_UNIT: Byte = 3
        const val TYPE_GOAL: Byte = 4
        /**
         * telephonyEnabled uses this type, because _NotificationConfig is cached only as that one
         * flag.
         */
        const val TYPE_NOTIFICATION: Byte = 5
        const val TYPE_DND: Byte = 6
        const val TYPE_RAISE_WAKEUP: Byte = 7
        const val TYPE_HEART_RATE: Byte = 8
        const val TYPE_PRESSURE: Byte = 9
        const val TYPE_BLOOD_OXYGEN: Byte = 10
        const val TYPE_BLOOD_PRESSURE: Byte = 11
        const val TYPE_WOMEN_HEALTH: Byte = 12
    }

    /**
     * Carries only the type byte, never the value, so subscribers read the field after the
     * emission; that is why every writer assigns the field before calling onNext. A PublishSubject
     * replays nothing, so a subscriber sees only later changes unless an observe method prepends a
     * value.
     */
    private val changes = PublishSubject.create<Byte>()

    /**
     * Each config starts as an empty default message until a snapshot, a push or a completed send
     * replaces it. Protobuf messages compare by value, and the setters rely on that to skip
     * unchanged updates.
     */
    var functionConfig = _FunctionConfig.newBuilder().build()
        private set
    /**
     * Unlike the other fields, this starts from the copy last saved by applyConfigs, so it can be
     * read before the device has answered.
     */
    var deviceInfo = internalStorage.loadDeviceInfo()
        private set
    var unitConfig = _UnitConfig.newBuilder().build()
        private set
    var goalConfig = _GoalConfig.newBuilder().build()
        private set
    /**
     * Only the telephony part of _NotificationConfig is kept, and the app field is dropped. The
     * flag stays false until the device reports telephony == 1 or an enabling send completes.
     */
    var telephonyEnabled = false
        private set
    var dndConfig = _DndConfig.newBuilder().build()
        private set
    var raiseWakeupConfig = _RaiseWakeupConfig.newBuilder().build()
        private set
    var heartRateConfig = _HeartRateConfig.newBuilder().build()
        private set
    var pressureConfig = _PressureConfig.newBuilder().build()
        private set
    var bloodOxygenConfig = _BloodOxygenConfig.newBuilder().build()
        private set
    var bloodPressureConfig = _BloodPressureConfig.newBuilder().build()
        private set
    var womenHealthConfig = _WomenHealthConfig.newBuilder().build()
        private set


    // Configs pushed by the device on its own (command 2, keys 25..35)
    private val subscription = connector.packetObservable.subscribe { packet ->
        if (packet.cmd == 2.toByte()) {
            // These properties are declared after every cached field, so Kotlin has already
            // initialized those fields when this subscription starts. The catch keeps a payload
            // that fails to parse from reaching the subscriber's error path, which would end this
            // subscription; the bad packet is only logged.
            try {
                // Keys are matched as bytes, and any other key under command 2 falls through with
                // no effect. Each branch calls the same setter a snapshot uses, so a push that
                // equals the cached value is logged but emits nothing.
                when (packet.key) {
                    25.toByte() -> {
                        setFunctionConfig(_FunctionConfig.parseFrom(packet.data))
                    }
                    26.toByte() -> {
                        setUnitConfig(_UnitConfig.parseFrom(packet.data))
                    }
                    27.toByte() -> {
                        setGoalConfig(_GoalConfig.parseFrom(packet.data))
                    }
                    // Matched like the other keys despite its place in the list;
                    // setNotificationConfig keeps only the telephony flag from it.
                    35.toByte() -> {
                        setNotificationConfig(_NotificationConfig.parseFrom(packet.data))
                    }
                    28.toByte() -> {
                        setDndConfig(_DndConfig.parseFrom(packet.data))
                    }
                    29.toByte() -> {
                        setRaiseWakeupConfig(_RaiseWakeupConfig.parseFrom(packet.data))
                    }
                    30.toByte() -> {
                        setHeartRateConfig(_HeartRateConfig.parseFrom(packet.data))
                    }
                    31.toByte() -> {
                        setPressureConfig(_PressureConfig.parseFrom(packet.data))
                    }
                    32.toByte() -> {
                        setBloodOxygenConfig(_BloodOxygenConfig.parseFrom(packet.data))
                    }
                    33.toByte() -> {
                        setBloodPressureConfig(_BloodPressureConfig.parseFrom(packet.data))
                    }
                    34.toByte() -> {
                        setWomenHealthConfig(_WomenHealthConfig.parseFrom(packet.data))
                    }
                }
            } catch (e: Exception) {
                Timber.w(e)
            }
        }
    }

    /**
     * Every packet routed through this transformer is parsed as _Configs and applied, then passed
     * on unchanged. If applyConfigs throws, the exception is thrown inside map, so the stream ends
     * with an error instead of passing the packet on.
     */
    override var transformer: ObservableTransformer<ProtocolPacket, ProtocolPacket>? = ObservableTransformer { rawPacket ->
        rawPacket.map { packet ->
            applyConfigs(packet.data)
            packet
        }
    }

    /**
     * The request has command 2, key 1 and no payload, unlike the send methods, which carry a
     * serialized config.
     */
    override fun buildPacket(): ProtocolPacket {
        return ProtocolPacket(2, 1)
    }

    /**
     * Sends app = 1 and telephony 1 or 0 under key 24. The flag is set and TYPE_NOTIFICATION
     * emitted on each completion, even when the flag already had that value. If the Completable
     * errors, the cache stays as it was.
     */
    fun sendTelephonyEnabled(enabled: Boolean): Completable {
        val config = _NotificationConfig.newBuilder()
                .setApp(1)
                .setTelephony(if (enabled) 1 else 0)
                .build()
        val packet = ProtocolPacket(2, 24, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    telephonyEnabled = enabled
                    changes.onNext(TYPE_NOTIFICATION)
                }
    }

    /**
     * Every send method follows this pattern: serialize the config under command 2 with its own
     * key (6 here), then assign the field and emit only on completion. Unlike the set methods, it
     * makes no equality check, so sending an identical config still emits.
     */
    fun sendUnitConfig(config: _UnitConfig): Completable {
        val packet = ProtocolPacket(2, 6, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    unitConfig = config
                    changes.onNext(TYPE_UNIT)
                }
    }

    /**
     * The cache takes exactly the config that was sent. Nothing is parsed from the reply.
     */
    fun sendFunctionConfig(config: _FunctionConfig): Completable {
        val packet = ProtocolPacket(2, 4, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    functionConfig = config
                    changes.onNext(TYPE_FUNCTION)
                }
    }

    fun sendHeartRateConfig(config: _HeartRateConfig): Completable {
        val packet = ProtocolPacket(2, 14, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    heartRateConfig = config
                    changes.onNext(TYPE_HEART_RATE)
                }
    }

    fun sendPressureConfig(config: _PressureConfig): Completable {
        val packet = ProtocolPacket(2, 16, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    pressureConfig = config
                    changes.onNext(TYPE_PRESSURE)
                }
    }

    fun sendBloodOxygenConfig(config: _BloodOxygenConfig): Completable {
        val packet = ProtocolPacket(2, 18, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    bloodOxygenConfig = config
                    changes.onNext(TYPE_BLOOD_OXYGEN)
                }
    }

    fun sendBloodPressureConfig(config: _BloodPressureConfig): Completable {
        val packet = ProtocolPacket(2, 20, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    bloodPressureConfig = config
                    changes.onNext(TYPE_BLOOD_PRESSURE)
                }
    }

    /**
     * The keys used for sending (4 to 24, even) and the keys handled as pushes (25 to 35) do not
     * overlap, so the subscription above never dispatches on a send key.
     */
    fun sendWomenHealthConfig(config: _WomenHealthConfig): Completable {
        val packet = ProtocolPacket(2, 22, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    womenHealthConfig = config
                    changes.onNext(TYPE_WOMEN_HEALTH)
                }
    }

    fun sendGoalConfig(config: _GoalConfig): Completable {
        val packet = ProtocolPacket(2, 8, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    goalConfig = config
                    changes.onNext(TYPE_GOAL)
                }
    }

    fun sendDndConfig(config: _DndConfig): Completable {
        val packet = ProtocolPacket(2, 10, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    dndConfig = config
                    changes.onNext(TYPE_DND)
                }
    }

    fun sendRaiseWakeupConfig(config: _RaiseWakeupConfig): Completable {
        val packet = ProtocolPacket(2, 12, config.toByteArray())
        return connector.commonResponse(packet)
                .doOnComplete {
                    raiseWakeupConfig = config
                    changes.onNext(TYPE_RAISE_WAKEUP)
                }
    }

    /**
     * The map reads the field at emission time, so subscribers get the newest value. startWithItem
     * gets the value read when this method is called, so an Observable built now and subscribed to
     * later starts with that earlier value. When emitInitValue is false, nothing arrives until the
     * next change.
     */
    fun observeFunctionConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_FUNCTION }
            .map { functionConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(functionConfig)
                } else {
                    this
                }
            }

    /**
     * Only applyConfigs emits TYPE_DEVICE_INFO: no push key or send method changes deviceInfo.
     */
    fun observeDeviceInfo(emitInitValue: Boolean) = changes
            .filter { it == TYPE_DEVICE_INFO }
            .map { deviceInfo }
            .run {
                if (emitInitValue) {
                    startWithItem(deviceInfo)
                } else {
                    this
                }
            }
    fun observeUnitConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_UNIT }
            .map { unitConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(unitConfig)
                } else {
                    this
                }
            }

    fun observeGoalConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_GOAL }
            .map { goalConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(goalConfig)
                } else {
                    this
                }
            }

    /**
     * Emits Booleans. A send that repeats the current flag emits it again, while a snapshot or
     * push with the same flag does not.
     */
    fun observeTelephonyEnabled(emitInitValue: Boolean) = changes
            .filter { it == TYPE_NOTIFICATION }
            .map { telephonyEnabled }
            .run {
                if (emitInitValue) {
                    startWithItem(telephonyEnabled)
                } else {
                    this
                }
            }

    fun observeDndConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_DND }
            .map { dndConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(dndConfig)
                } else {
                    this
                }
            }

    fun observeRaiseWakeupConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_RAISE_WAKEUP }
            .map { raiseWakeupConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(raiseWakeupConfig)
                } else {
                    this
                }
            }

    fun observeHeartRateConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_HEART_RATE }
            .map { heartRateConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(heartRateConfig)
                } else {
                    this
                }
            }

    fun observePressureConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_PRESSURE }
            .map { pressureConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(pressureConfig)
                } else {
                    this
                }
            }

    fun observeBloodOxygenConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_BLOOD_OXYGEN }
            .map { bloodOxygenConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(bloodOxygenConfig)
                } else {
                    this
                }
            }

    fun observeBloodPressureConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_BLOOD_PRESSURE }
            .map { bloodPressureConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(bloodPressureConfig)
                } else {
                    this
                }
            }

    fun observeWomenHealthConfig(emitInitValue: Boolean) = changes
            .filter { it == TYPE_WOMEN_HEALTH }
            .map { womenHealthConfig }
            .run {
                if (emitInitValue) {
                    startWithItem(womenHealthConfig)
                } else {
                    this
                }
            }


    /**
     * The whole snapshot is parsed first, so a malformed payload throws before any field changes.
     * Then each config goes through its setter in the order below, and only the changed ones emit.
     * A config field missing from the snapshot reads as its default message, which replaces a
     * non-default cached value.
     */
    fun applyConfigs(raw: ByteArray) {
        val configs = _Configs.parseFrom(raw)
        // On a change, observers are notified before the new value is saved to internalStorage. An
        // unchanged deviceInfo is neither emitted nor saved again.
        if (deviceInfo != configs.deviceInfo) {
            deviceInfo = configs.deviceInfo
            changes.onNext(TYPE_DEVICE_INFO)

            //save
            internalStorage.saveDeviceInfo(configs.deviceInfo)
        }
        // The device info is logged on every snapshot, changed or not.
        Timber.tag(TAG).i("device info :" + configs.deviceInfo)
        //log ability
        logAbility()

        setFunctionConfig(configs.functionConfig)
        setUnitConfig(configs.unitConfig)
        setGoalConfig(configs.goalConfig)
        setNotificationConfig(configs.notificationConfig)
        setDndConfig(configs.dndConfig)
        setRaiseWakeupConfig(configs.raiseWakeupConfig)
        setHeartRateConfig(configs.heartRateConfig)
        setPressureConfig(configs.pressureConfig)
        setBloodOxygenConfig(configs.bloodOxygenConfig)
        setBloodPressureConfig(configs.bloodPressureConfig)
        setWomenHealthConfig(configs.womenHealthConfig)
    }

    /**
     * Prints each byte of the ability ByteString as eight flags, lowest bit first, labelled with
     * the bit range it covers. For example, byte 1 with value 0x05 prints "[8~15]:1010 0000",
     * which means bits 8 and 10 are set. An empty ByteString logs a single line instead.
     */
    private fun logAbility() {
        val ability = deviceInfo.ability

        val size = ability.size()
        if (size == 0) {
            Timber.tag(TAG).i("ability: empty")
        } else {
            val sb = StringBuilder().apply {
                append("ability:")
                for (i in 0 until size) {
                    val byte = ability.byteAt(i)
                    // The mask turns the signed byte into a value from 0 to 255, so each shifted
                    // bit is read from those eight bits alone.
                    val bits = byte.toInt() and 0xff
                    append("\n[")
                    append(i * 8)
                    append('~')
                    append(i * 8 + 7)
                    append("]:")
                    for (bitIndex in 0..7) {
                        // The space splits the eight flags into two groups of four for reading.
                        if (bitIndex == 4) append(' ')
                        val bit = (bits shr bitIndex) and 0x1
                        append(if (bit == 1) '1' else '0')
                    }
                }
            }
            Timber.tag(TAG).i(sb.toString())
        }
    }

    /**
     * Snapshots and pushes both use this setter. It always logs whether the value differs, but
     * assigns and emits only when it does, so repeated identical configs produce no notification.
     */
    fun setFunctionConfig(config: _FunctionConfig) {
        Timber.tag(TAG).i("function config changed:%b\n%s", functionConfig != config, config.toString())
        if (functionConfig != config) {
            functionConfig = config
            changes.onNext(TYPE_FUNCTION)
        }
    }

    fun setUnitConfig(config: _UnitConfig) {
        Timber.tag(TAG).i("unit config changed:%b\n%s", unitConfig != config, config.toString())
        if (unitConfig != config) {
            unitConfig = config
            changes.onNext(TYPE_UNIT)
        }
    }

    fun setGoalConfig(config: _GoalConfig) {
        Timber.tag(TAG).i("goal config changed:%b\n%s", goalConfig != config, config.toString())
        if (goalConfig != config) {
            goalConfig = config
            changes.onNext(TYPE_GOAL)
        }
    }

    /**
     * Reduces the message to one flag: telephony == 1 means enabled, and any other value means
     * disabled. A config that differs only in other fields, such as app, counts as unchanged and
     * emits nothing.
     */
    fun setNotificationConfig(config: _NotificationConfig) {
        // This local shadows the property, which is why the cached flag is reached through this.
        // below.
        val telephonyEnabled = config.telephony == 1
        Timber.tag(TAG).i("notification config changed:%b\n%s", this.telephonyEnabled != telephonyEnabled, config.toString())
        if (this.telephonyEnabled != telephonyEnabled) {
            this.telephonyEnabled = telephonyEnabled
            changes.onNext(TYPE_NOTIFICATION)
            Timber.tag(TAG).i("notification config changed:$config")
        }
    }

    fun setDndConfig(config: _DndConfig) {
        Timber.tag(TAG).i("dnd config changed:%b\n%s", dndConfig != config, config.toString())
        if (dndConfig != config) {
            dndConfig = config
            changes.onNext(TYPE_DND)
        }
    }


    fun setRaiseWakeupConfig(config: _RaiseWakeupConfig) {
        Timber.tag(TAG).i("raisewakeup config changed:%b\n%s", raiseWakeupConfig != config, config.toString())
        if (raiseWakeupConfig != config) {
            raiseWakeupConfig = config
            changes.onNext(TYPE_RAISE_WAKEUP)
        }
    }

    fun setHeartRateConfig(config: _HeartRateConfig) {
        Timber.tag(TAG).i("heartrate config changed:%b\n%s", heartRateConfig != config, config.toString())
        if (heartRateConfig != config) {
            heartRateConfig = config
            changes.onNext(TYPE_HEART_RATE)
        }
    }

    fun setPressureConfig(config: _PressureConfig) {
        Timber.tag(TAG).i("pressure config changed:%b\n%s", pressureConfig != config, config.toString())
        if (pressureConfig != config) {
            pressureConfig = config
            changes.onNext(TYPE_PRESSURE)
        }
    }

    fun setBloodOxygenConfig(config: _BloodOxygenConfig) {
        Timber.tag(TAG).i("bloodoxygen config changed:%b\n%s", bloodOxygenConfig != config, config.toString())
        if (bloodOxygenConfig != config) {
            bloodOxygenConfig = config
            changes.onNext(TYPE_BLOOD_OXYGEN)
        }
    }

    fun setBloodPressureConfig(config: _BloodPressureConfig) {
        Timber.tag(TAG).i("bloodpressure config changed:%b\n%s", bloodPressureConfig != config, config.toString())
        if (bloodPressureConfig != config) {
            bloodPressureConfig = config
            changes.onNext(TYPE_BLOOD_PRESSURE)
        }
    }

    /**
     * Women-health data comes through this setter from both key 34 pushes and snapshots, and
     * through sendWomenHealthConfig it gets written without a comparison.
     */
    fun setWomenHealthConfig(config: _WomenHealthConfig) {
        Timber.tag(TAG).i("womenhealth config changed:%b\n%s", womenHealthConfig != config, config.toString())
        if (womenHealthConfig != config) {
            womenHealthConfig = config
            changes.onNext(TYPE_WOMEN_HEALTH)
        }
    }

    // The names under which the abilities also read the cache.
    @JvmName("currentDeviceInfo")
    fun getDeviceInfo(): _DeviceInfo = deviceInfo

    /**
     * These getters return the same cached objects as the properties, so each one reflects the
     * latest change.
     */
    @JvmName("currentHeartRateConfig")
    fun getHeartRateConfig(): _HeartRateConfig = heartRateConfig

    @JvmName("currentPressureConfig")
    fun getPressureConfig(): _PressureConfig = pressureConfig

    /**
     * Returns the whole cached _DeviceInfo, not only its ability bytes; it is the same object as
     * deviceInfo.
     */
    val ability: _DeviceInfo
        get() = deviceInfo

    /**
     * Ends only the push handling set up at construction. The changes subject is never completed,
     * so observers receive no completion, and the send, set and observe methods keep working after
     * this call.
     */
    fun dispose() {
        subscription.dispose()
    }

}

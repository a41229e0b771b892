/*
 * Keeps the latest bytes of every watch config in one map keyed by config type, and turns them
 * into typed config objects when asked. The map is filled from several sources: the full reply
 * read in the connect step, changes the watch pushes, successful sets, single requests, and
 * optionally per-device preferences. Every update except the preference load goes through store,
 * which refreshes the parsed device info or settings, writes the cache and announces the type on
 * the change stream. Getters read the map as it stands, observers react to later announcements,
 * and setters store a value only after the watch has taken the packet.
 */
package com.pritezo.fitcloud.sdk.v2.features

import android.content.SharedPreferences
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.v2.model.ByteConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureAlarmConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcBloodPressureConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDNDConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcDrinkWaterConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcExtensionConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcExtraFirmwareInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHRVConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHandWashingReminderConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHealthMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcHeartRateAlarmConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcIsolateMonitorConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcMoodConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcNotificationConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcPageConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcProtectionReminderConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcScreenVibrateConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcSedentaryConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcTurnWristLightingConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcWomenHealthConfig
import com.pritezo.fitcloud.sdk.v2.model.config.ParserExtraConfig
import com.pritezo.fitcloud.sdk.v2.operation.ExtraFirmwareInfoOperation
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.FlagUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The watch's information and settings. On each link it is run as a step before the connector is
 * connected: it asks for all of them (2/0x30) and the device answers (2/0x31) with a list of
 * type-length-value items, the device information (type 0x11) first and the notification config
 * (0x14) right after it. The device settings come as type [TYPE_DEVICE_SETTINGS]; each other config
 * under its type (see [FcConfigFeature]).
 *
 * A config is set with 2/0x32 (its type, then its bytes) and the device reports one it changed by
 * itself the same way with 2/0x33. A single config is asked for with 2/0x34 (its type) and answered
 * by 2/0x35 (type and bytes). With [cacheFlags] set the last values are kept per device and are
 * known again before the device answers on the next link.
 */
class ConfigFeature(
    private val connector: FcConnectorImpl,
    private val preferences: SharedPreferences,
    private val cacheFlags: Int,
) : FcProtocolOperation<Unit>(), FcConfigFeature {

    /**
     * Holds the latest bytes for each config type, without the type byte. Entries are only added
     * or replaced, never removed. So a getter for a type that was never stored passes null to its
     * config constructor.
     */
    private val configs = ConcurrentHashMap<Byte, ByteArray>()
    /**
     * Carries the type of each stored config. It is serialized because store is reached from
     * several streams: the change listener, send completions, request replies and the connect
     * step.
     */
    private val changes: Subject<Byte> = PublishSubject.create<Byte>().toSerialized()

    /**
     * Starts as an empty FcDeviceInfo(null) until the cache or a reply supplies bytes. It is
     * replaced as a whole rather than changed in place, and is read from other threads through
     * this volatile field.
     */
    @Volatile
    private var info = FcDeviceInfo(null)

    /** The device settings, read from the device's settings item. */
    val deviceSettings = FcDeviceSettings()

    /**
     * Built with the info present at construction. store hands it each newer device info after
     * that.
     */
    private val extraFirmwareOperation = ExtraFirmwareInfoOperation(info)

    /**
     * The watch address of the current link, set at the start of each connect step. Until it is
     * set, store does not write the preference cache.
     */
    @Volatile
    private var address: String? = null

    /**
     * Listens for configs the watch changed by itself for as long as this feature lives, apart
     * from any running operation. It stops only in release.
     */
    private val changeSubscription: Disposable = connector.observerProtocolPacket()
        .filter { it.cmdId == GROUP && it.keyId == KEY_CHANGED }
        .subscribe({ packet ->
            val data = packet.keyData
            // The payload is the type byte followed by the config bytes, so at least two bytes are
            // needed, and a type with no bytes is ignored. For example, data [0x40, 0x01, 0x02]
            // stores type 0x40 with bytes [0x01, 0x02].
            if (data != null && data.size > 1) store(data[0], data.copyOfRange(1, data.size))
        }, { Timber.tag(TAG).w(it) })

    // region the views that readers of the settings use
    /** The device information under the names its readers use. */
    val featureConfig: FcDeviceInfo get() = info
    /**
     * This is the same object as featureConfig under another name. Each read returns whatever info
     * holds at that moment.
     */
    val featureSupport: FcDeviceInfo get() = info
    val featureInfo: FcDeviceInfo get() = info
    val settings: FcDeviceSettings get() = deviceSettings

    /** What the sync readers need from the settings. */
    val config = ConfigHolder()

    inner class ConfigHolder {
        // Read from the device settings on each access, so it follows the latest settings item.
        val parserExtraConfig: ParserExtraConfig? get() = deviceSettings.getDeviceConfig()
    }

    val contactsFeature = ContactsFeature()

    inner class ContactsFeature {
        // The limit comes from the settings together with the device info the caller passes, not
        // the stored info.
        fun maxNumber(deviceInfo: FcDeviceInfo): Int = deviceSettings.getMaxItemCount(deviceInfo)

        /** How many contact pictures the device keeps: the custom setting bytes 0-1, when the device has them. */
        val imageMaxNumber: Int?
            get() = deviceSettings.getCustomBytes()?.takeIf { it.size >= 2 }?.let {
                ((it[0].toInt() and 0xFF) shl 8) or (it[1].toInt() and 0xFF)
            }
    }

    /** The notification kinds the device shows, as it reported them. */
    val protocol = ProtocolView()

    inner class ProtocolView {
        // The raw notification config bytes as a list. It is null until that type has been stored
        // from the watch or the cache.
        val flags: List<Byte>? get() = configs[FcConfigFeature.TYPE_NOTIFICATION_CONFIG]?.toList()
    }

    val byteConfig = ByteConfigView()

    inner class ByteConfigView {
        /** The bytes of speech data the device takes in one packet (custom setting bytes 2-3), or -1. */
        fun speechDataSize(): Int {
            // Without custom bytes, the speech packet size is unknown and reported as -1.
            val bytes = deviceSettings.getCustomBytes() ?: return -1
            // Fewer than four custom bytes also means unknown.
            if (bytes.size < 4) return -1
            // Bytes 2 and 3 form one number, high byte first: 0x00 and 0xF4 give 244.
            return ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
        }

        /**
         * The AI services the device suggests (custom setting byte 4): bit 1 StarBurst, 2 the
         * MLT cloud, 4 EyeEar; null when the device does not say.
         */
        val flags: Int?
            get() = deviceSettings.getCustomBytes()?.takeIf { it.size >= 5 }?.let { it[4].toInt() and 0xFF }
    }

    /** Wi-Fi: bit 1 local hotspot, 2 station, 4 peer to peer, 8 required for file transfer. */
    val wifiFeature = WifiView()

    inner class WifiView {
        // Returns all feature flag bits as the settings report them. The two views below mask
        // parts of this same value.
        val featureFlags: Int get() = deviceSettings.getFeatureFlags()
    }

    val wifiConfig = WifiConfigView()

    inner class WifiConfigView {
        // Keeps only bit 0x08, so the result is 8 when Wi-Fi is required for file transfer and 0
        // otherwise.
        val requireWifi: Int get() = deviceSettings.getFeatureFlags() and 0x08
    }

    val connectionInfo = ConnectionView()

    inner class ConnectionView {
        // Keeps the low three bits, which are the hotspot, station and peer-to-peer flags: flags
        // 0x0D give 0x05.
        val wifiFlag: Int get() = deviceSettings.getFeatureFlags() and 0x07
    }

    val mtuConfig = MtuView()

    inner class MtuView {
        /** The largest packet of list data the device takes. */
        val mtu: Int? get() = deviceSettings.getGoalLimit()
    }
    // endregion

    // region the step run on each link
    override fun protectedRun(emitter: ObservableEmitter<Unit>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue) {
        // Recorded first, so that every store during this step writes the cache under this watch.
        address = queue.deviceMacAddress
        // Cached values are loaded before the request, so getters answer with the last link's
        // values while the reply is pending. A cacheFlags of zero turns off both loading and
        // saving.
        if (cacheFlags != 0) loadCache(queue.deviceMacAddress)
        val wrapper = FcQueueSimpleEmitterWrapper(emitter, semaphore)
        // The listener for the full reply must be attached before the request goes out. The
        // queue's packet stream delivers only packets that arrive after subscribing, and the send
        // below blocks until the write ends, so a fast reply would be lost otherwise. Only the
        // first matching reply counts. No reply within 15 seconds, or a format error thrown while
        // applying it, ends the step with an error.
        queue.receiveProtocolPacket()
            .filter { it.cmdId == GROUP && it.keyId == KEY_ALL_RESULT }
            .firstOrError()
            .timeout(15, TimeUnit.SECONDS)
            .doOnSuccess { applyAll(it) }
            .ignoreElement()
            .toObservable<Unit>()
            .subscribe(wrapper)
        // A failed or timed-out write ends the step through the same wrapper that the reply
        // listener reports to.
        try {
            queue.sendProtocolPacket(FcProtocolPacket(GROUP, KEY_ALL), semaphore)
        } catch (e: Exception) {
            wrapper.onError(e)
        }
    }

    private fun applyAll(packet: FcProtocolPacket) {
        // A reply with no value is malformed.
        val data = packet.keyData ?: throw FcFormatException(packet)
        val reader = TlvReader(data)
        val first = reader.readNextItem()
        // The list must open with the device info item. Anything else, including an empty list,
        // rejects the whole reply before anything is stored.
        if (first == null || first.type != FcConfigFeature.TYPE_DEVICE_INFO) throw FcFormatException(packet)
        store(first.type, first.data)
        while (true) {
            // A null item while bytes remain is passed over and reading goes on. A null at the end
            // of the data ends the loop.
            val item = reader.readNextItem() ?: if (reader.position < data.size) continue else break
            store(item.type, item.data)
        }
    }

    /**
     * Every config update except the cache load comes through here, so the map, the parsed info or
     * settings, the preference cache and the change stream stay in step. The type is announced
     * last, after the parsed objects are current. An observer that reads info or deviceSettings
     * therefore sees the new values.
     */
    private fun store(type: Byte, bytes: ByteArray) {
        configs[type] = bytes
        when (type) {
            FcConfigFeature.TYPE_DEVICE_INFO -> {
                // The extra firmware step gets the new info as well, because it was built with the
                // info present at construction.
                info = FcDeviceInfo(bytes)
                extraFirmwareOperation.deviceInfo = info
            }
            TYPE_DEVICE_SETTINGS -> deviceSettings.updateRawData(bytes)
        }
        // Caching needs both a known address, which is set once a connect step has started, and a
        // non-zero cacheFlags.
        address?.let { if (cacheFlags != 0) saveCache(it, type, bytes) }
        changes.onNext(type)
    }

    /**
     * Keys are per watch and per type. Colons are dropped from the address, and the type is
     * written unsigned in decimal, so type 0x5D gives a key that ends in _93.
     */
    private fun cacheKey(address: String, type: Byte) = "config_${address.replace(":", "")}_${type.toInt() and 0xFF}"

    private fun saveCache(address: String, type: Byte, bytes: ByteArray) {
        // The bytes are kept as a hex string. apply writes in the background without waiting.
        preferences.edit().putString(cacheKey(address, type), BytesUtil.internalBytes2HexStr(bytes)).apply()
    }

    private fun loadCache(address: String) {
        // All 256 type values are tried, because the stored types are not listed anywhere. Missing
        // or unreadable entries are skipped. Unlike store, this announces no change, writes
        // nothing back, and leaves the extra firmware step's device info as it was.
        for (type in 0..0xFF) {
            val hex = preferences.getString(cacheKey(address, type.toByte()), null) ?: continue
            val bytes = BytesUtil.internalHexStr2Bytes(hex) ?: continue
            configs[type.toByte()] = bytes
            when (type.toByte()) {
                FcConfigFeature.TYPE_DEVICE_INFO -> info = FcDeviceInfo(bytes)
                TYPE_DEVICE_SETTINGS -> deviceSettings.updateRawData(bytes)
            }
        }
    }

    /** The step that reads the extra firmware information after the configuration. */
    fun extraFirmwareOperation(): FcProtocolOperation<Unit> = extraFirmwareOperation
    // endregion

    // region sending
    /** Sends [config] under [type] as the device described now takes it, and keeps it. */
    fun sendConfig(type: Byte, config: ByteConfig): Completable {
        // Deferred, so the bytes are built at subscription from the info and settings current
        // then. A config that yields no bytes is sent as its type byte alone.
        return Completable.defer {
            val bytes = config.getProtocolBytes(info, deviceSettings) ?: ByteArray(0)
            sendBytes(type, bytes)
        }
    }

    private fun sendBytes(type: Byte, bytes: ByteArray): Completable {
        // The packet is the type byte followed by the bytes. Only the bytes are stored, and only
        // once the send completes, so a failed send keeps the previous value.
        return connector.sendNoResponse(FcProtocolPacket(GROUP, KEY_SET, byteArrayOf(type) + bytes))
            .doOnComplete { store(type, bytes) }
    }

    private fun requestConfig(type: Byte): Single<ByteArray> {
        // The reply must repeat the requested type in its first byte, and the rest is stored and
        // returned, so getters and observers see it too. An empty reply or a different type fails
        // with FcFormatException.
        return connector.sendSingleResponse(FcProtocolPacket(GROUP, KEY_GET, byteArrayOf(type)), FcProtocolPacket(GROUP, KEY_GET_RESULT))
            .map { packet ->
                val data = packet.keyData
                if (data == null || data.isEmpty() || data[0] != type) throw FcFormatException(packet)
                data.copyOfRange(1, data.size).also { store(type, it) }
            }
    }

    private fun <T> observe(type: Byte, create: (ByteArray?) -> T): Observable<T> {
        // Emits nothing until the next store of this type, so the current value is not replayed.
        // It maps whatever the map holds for the type at that moment, which may be null.
        return changes.filter { it == type }.map { create(configs[type]) }
    }
    // endregion

    // region FcConfigFeature
    override fun getDeviceInfo(): FcDeviceInfo = info

    /**
     * The announced bytes are not used; the info already parsed by store is emitted instead.
     */
    override fun observerDeviceInfo(): Observable<FcDeviceInfo> = observe(FcConfigFeature.TYPE_DEVICE_INFO) { info }

    override fun refresh() {
        // Runs this whole step again on the connector and drops its result and any error. Callers
        // see new values only through the getters and observers.
        connector.operation(this).ignoreElements().onErrorComplete().subscribe()
    }

    /**
     * Emits the type of each config stored from now on, whatever its source.
     */
    override fun observerAnyChanged(): Observable<Byte> = changes

    override fun getFunctionConfig(): FcFunctionConfig = FcFunctionConfig(configs[FcConfigFeature.TYPE_FUNCTION_CONFIG])

    override fun setFunctionConfig(config: FcFunctionConfig): Completable = sendConfig(FcConfigFeature.TYPE_FUNCTION_CONFIG, config)

    override fun observerFunctionConfig(): Observable<FcFunctionConfig> = observe(FcConfigFeature.TYPE_FUNCTION_CONFIG) { FcFunctionConfig(it) }

    override fun getPageConfig(): FcPageConfig = FcPageConfig(configs[FcConfigFeature.TYPE_PAGE_CONFIG])

    override fun setPageConfig(config: FcPageConfig): Completable = sendConfig(FcConfigFeature.TYPE_PAGE_CONFIG, config)

    override fun observerPageConfig(): Observable<FcPageConfig> = observe(FcConfigFeature.TYPE_PAGE_CONFIG) { FcPageConfig(it) }

    override fun getNotificationConfig(): FcNotificationConfig = FcNotificationConfig(configs[FcConfigFeature.TYPE_NOTIFICATION_CONFIG])

    override fun setNotificationConfig(config: FcNotificationConfig, preserveRawBytes: Boolean): Completable {
        return Completable.defer {
            // Deferred like sendConfig, so the bytes follow the device info and settings at
            // subscription. preserveRawBytes is passed on to the codec unchanged.
            sendBytes(FcConfigFeature.TYPE_NOTIFICATION_CONFIG, AllConfigCodec.buildNotificationBytes(config, info, deviceSettings, preserveRawBytes))
        }
    }

    override fun setNotificationConfig(config: FcNotificationConfig): Completable = setNotificationConfig(config, false)

    override fun observerNotificationConfig(): Observable<FcNotificationConfig> =
        observe(FcConfigFeature.TYPE_NOTIFICATION_CONFIG) { FcNotificationConfig(it) }

    /** Asks for all settings again and reads the notification config from the answer. */
    override fun requestNotificationConfig(): Single<FcNotificationConfig> {
        // The reply is not stored. Only the notification config is pulled out of it, so the map,
        // getters and observers keep their old values.
        return connector.sendSingleResponse(FcProtocolPacket(GROUP, KEY_ALL), FcProtocolPacket(GROUP, KEY_ALL_RESULT))
            .map { FcNotificationConfig(AllConfigCodec.extractNotificationConfig(it.keyData)) }
    }

    override fun getDNDConfig(): FcDNDConfig = FcDNDConfig(configs[FcConfigFeature.TYPE_DND_CONFIG])

    override fun setDNDConfig(config: FcDNDConfig): Completable = sendConfig(FcConfigFeature.TYPE_DND_CONFIG, config)

    override fun observerDNDConfig(): Observable<FcDNDConfig> = observe(FcConfigFeature.TYPE_DND_CONFIG) { FcDNDConfig(it) }

    override fun getTurnWristLightingConfig(): FcTurnWristLightingConfig =
        FcTurnWristLightingConfig(configs[FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG])

    override fun setTurnWristLightingConfig(config: FcTurnWristLightingConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG, config)

    override fun observerTurnWristLightingConfig(): Observable<FcTurnWristLightingConfig> =
        observe(FcConfigFeature.TYPE_TURN_WRIST_LIGHTING_CONFIG) { FcTurnWristLightingConfig(it) }

    override fun getSedentaryConfig(): FcSedentaryConfig = FcSedentaryConfig(configs[FcConfigFeature.TYPE_SEDENTARY_CONFIG])

    override fun setSedentaryConfig(config: FcSedentaryConfig): Completable = sendConfig(FcConfigFeature.TYPE_SEDENTARY_CONFIG, config)

    override fun observerSedentaryConfig(): Observable<FcSedentaryConfig> =
        observe(FcConfigFeature.TYPE_SEDENTARY_CONFIG) { FcSedentaryConfig(it) }

    override fun getDrinkWaterConfig(): FcDrinkWaterConfig = FcDrinkWaterConfig(configs[FcConfigFeature.TYPE_DRINK_WATER_CONFIG])

    override fun setDrinkWaterConfig(config: FcDrinkWaterConfig): Completable = sendConfig(FcConfigFeature.TYPE_DRINK_WATER_CONFIG, config)

    override fun observerDrinkWaterConfig(): Observable<FcDrinkWaterConfig> =
        observe(FcConfigFeature.TYPE_DRINK_WATER_CONFIG) { FcDrinkWaterConfig(it) }

    override fun getScreenVibrateConfig(): FcScreenVibrateConfig = FcScreenVibrateConfig(configs[FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG])

    override fun setScreenVibrateConfig(config: FcScreenVibrateConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG, config)

    override fun observerScreenVibrateConfig(): Observable<FcScreenVibrateConfig> =
        observe(FcConfigFeature.TYPE_SCREEN_VIBRATE_CONFIG) { FcScreenVibrateConfig(it) }

    override fun getBloodPressureConfig(): FcBloodPressureConfig = FcBloodPressureConfig(configs[FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG])

    override fun setBloodPressureConfig(config: FcBloodPressureConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG, config)

    override fun observerBloodPressureConfig(): Observable<FcBloodPressureConfig> =
        observe(FcConfigFeature.TYPE_BLOOD_PRESSURE_CONFIG) { FcBloodPressureConfig(it) }

    override fun getBloodPressureAlarmConfig(): FcBloodPressureAlarmConfig =
        FcBloodPressureAlarmConfig(configs[FcConfigFeature.TYPE_BLOOD_PRESSURE_ALARM_CONFIG])

    override fun setBloodPressureAlarmConfig(config: FcBloodPressureAlarmConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_BLOOD_PRESSURE_ALARM_CONFIG, config)

    override fun observerBloodPressureAlarmConfig(): Observable<FcBloodPressureAlarmConfig> =
        observe(FcConfigFeature.TYPE_BLOOD_PRESSURE_ALARM_CONFIG) { FcBloodPressureAlarmConfig(it) }

    /** The digits of the lock screen password: 6 when the device says so, else 4. */
    override fun getPasswordLength(): Int = if (FlagUtil.isFlagEnabled(deviceSettings.getFeatureFlags(), 0x10)) 6 else 4

    override fun observerHealthMonitorConfig(): Observable<FcHealthMonitorConfig> =
        observe(FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG) { FcHealthMonitorConfig(it) }

    override fun getHealthMonitorConfig(): FcHealthMonitorConfig = FcHealthMonitorConfig(configs[FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG])

    override fun setHealthMonitorConfig(config: FcHealthMonitorConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_HEALTH_MONITOR_CONFIG, config)

    /**
     * The mood and HRV configs are asked from the watch on each call instead of read from the map.
     * Each answer is still stored by requestConfig.
     */
    override fun getMoodConfig(): Single<FcMoodConfig> = requestConfig(TYPE_MOOD_CONFIG).map { FcMoodConfig(it) }

    override fun setMoodConfig(config: FcMoodConfig): Completable = sendConfig(TYPE_MOOD_CONFIG, config)

    override fun getProtectionReminderConfig(): FcProtectionReminderConfig =
        FcProtectionReminderConfig(configs[FcConfigFeature.TYPE_PROTECTION_REMINDER_CONFIG])

    override fun setProtectionReminderConfig(config: FcProtectionReminderConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_PROTECTION_REMINDER_CONFIG, config)

    override fun observerProtectionReminderConfig(): Observable<FcProtectionReminderConfig> =
        observe(FcConfigFeature.TYPE_PROTECTION_REMINDER_CONFIG) { FcProtectionReminderConfig(it) }

    override fun getHRVConfig(): Single<FcHRVConfig> = requestConfig(TYPE_HRV_CONFIG).map { FcHRVConfig(it) }

    override fun setHRVConfig(config: FcHRVConfig): Completable = sendConfig(TYPE_HRV_CONFIG, config)

    override fun getHandWashingReminderConfig(): FcHandWashingReminderConfig =
        FcHandWashingReminderConfig(configs[FcConfigFeature.TYPE_HAND_WASHING_REMINDER_CONFIG])

    override fun setHandWashingReminderConfig(config: FcHandWashingReminderConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_HAND_WASHING_REMINDER_CONFIG, config)

    override fun observerHandWashingReminderConfig(): Observable<FcHandWashingReminderConfig> =
        observe(FcConfigFeature.TYPE_HAND_WASHING_REMINDER_CONFIG) { FcHandWashingReminderConfig(it) }

    override fun getExtensionConfig(): FcExtensionConfig = FcExtensionConfig(configs[FcConfigFeature.TYPE_EXTENSION_CONFIG])

    override fun setExtensionConfig(config: FcExtensionConfig): Completable = sendConfig(FcConfigFeature.TYPE_EXTENSION_CONFIG, config)

    override fun observerExtensionConfig(): Observable<FcExtensionConfig> =
        observe(FcConfigFeature.TYPE_EXTENSION_CONFIG) { FcExtensionConfig(it) }

    override fun getWomenHealthConfig(): FcWomenHealthConfig = FcWomenHealthConfig(configs[FcConfigFeature.TYPE_WOMEN_HEALTH_CONFIG])

    override fun setWomenHealthConfig(config: FcWomenHealthConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_WOMEN_HEALTH_CONFIG, config)

    override fun observerWomenHealthConfig(): Observable<FcWomenHealthConfig> =
        observe(FcConfigFeature.TYPE_WOMEN_HEALTH_CONFIG) { FcWomenHealthConfig(it) }

    /** The custom dial kinds the device takes (bit set), from its display setting. */
    override fun getCustomDialFeatures(): Int = deviceSettings.getDisplayMode() ?: 0

    override fun getCustomDialRotate(): Int = deviceSettings.getCustomDialRotate()

    override fun getHeartRateAlarmConfig(): FcHeartRateAlarmConfig =
        FcHeartRateAlarmConfig(configs[FcConfigFeature.TYPE_HEART_RATE_ALARM_CONFIG])

    override fun setHeartRateAlarmConfig(config: FcHeartRateAlarmConfig): Completable =
        sendConfig(FcConfigFeature.TYPE_HEART_RATE_ALARM_CONFIG, config)

    override fun observerHeartRateAlarmConfig(): Observable<FcHeartRateAlarmConfig> =
        observe(FcConfigFeature.TYPE_HEART_RATE_ALARM_CONFIG) { FcHeartRateAlarmConfig(it) }

    /** The alarm kinds the device has (bit set), from its heart rate setting; null when it does not say. */
    override fun getHeartRateAlarmTypes(): Int? = deviceSettings.getHeartRateMode()?.let { it shr 8 }?.takeIf { it != 0 }

    /**
     * Reads as 0 when the settings give no weather mode.
     */
    override fun getWeatherTypeConfig(): Int = deviceSettings.getWeatherMode() ?: 0

    /**
     * Each isolate monitor type keeps its own map entry under its configType, so it is sent,
     * stored and observed apart from the others.
     */
    override fun setIsolateMonitorConfig(type: FcIsolateMonitorConfig.Type, config: FcIsolateMonitorConfig): Completable =
        sendConfig(type.configType, config)

    override fun getIsolateMonitorConfig(type: FcIsolateMonitorConfig.Type): FcIsolateMonitorConfig =
        FcIsolateMonitorConfig(configs[type.configType])

    override fun observerIsolateMonitorConfig(type: FcIsolateMonitorConfig.Type): Observable<FcIsolateMonitorConfig> =
        observe(type.configType) { FcIsolateMonitorConfig(it) }

    override fun getExtraFirmwareInfo(): FcExtraFirmwareInfo = extraFirmwareOperation.extraFirmwareInfo

    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    override fun getBytes(): ByteArray = info.__getBytes() ?: ByteArray(0)
    // endregion

    fun release() {
        // Stops only the listener for changes made on the watch. The map, the cache and the change
        // stream stay as they are.
        changeSubscription.dispose()
    }

    companion object {
        private const val TAG = "Fc#Config"
        private const val GROUP: Byte = 0x02
        private const val KEY_ALL: Byte = 0x30
        private const val KEY_ALL_RESULT: Byte = 0x31
        private const val KEY_SET: Byte = 0x32
        private const val KEY_CHANGED: Byte = 0x33
        private const val KEY_GET: Byte = 0x34
        private const val KEY_GET_RESULT: Byte = 0x35

        /** The device settings item (see [FcDeviceSettings.parseSettings]). */
        const val TYPE_DEVICE_SETTINGS: Byte = 0x12
        const val TYPE_MOOD_CONFIG: Byte = 0x5D
        const val TYPE_HRV_CONFIG: Byte = 0x5E
    }
}

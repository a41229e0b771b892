/*
 * Turns each settings, feature and speech call into protocol packets sent through the shared
 * FcConnectorImpl. Query calls decode the device's reply with ProtocolPacketCodec. Most methods
 * first check configFeature.deviceInfo and fail with FcUnSupportFeatureException, though the
 * prayer setters complete silently instead, and then build a byte payload by hand. State kept
 * between calls includes the cached screen shape, which the connector-state subscription clears
 * when the link drops, and the last weather payload sent, used to skip duplicates. It also
 * includes a pacing deadline for hourly weather groups, the custom-card content limit learned from
 * the device, and app-side permission overrides. GPS hot-start, audio-device, battery and contacts
 * calls go to other components, and release() drops the state subscription.
 */
package com.pritezo.fitcloud.sdk.v2.features

import android.content.Context
import android.os.Build
import androidx.core.content.PermissionChecker
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcMenstruation
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.adapter.FcGroupNoResponseOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcSingleResponseOperation
import com.pritezo.fitcloud.sdk.internal.executeSingleResponse
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.ByteConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlbumShape
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcCustomCard
import com.pritezo.fitcloud.sdk.v2.model.settings.FcCustomCardsLimit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcIndexProgress
import com.pritezo.fitcloud.sdk.v2.model.settings.FcMedal
import com.pritezo.fitcloud.sdk.v2.model.settings.FcMedalAndSupport
import com.pritezo.fitcloud.sdk.v2.model.settings.FcNewSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPowerSaveMode
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPrayerType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcUiInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherHour
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWorldClock
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcLcdShape
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameRankingTrend
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsTimeInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.fitcloud.sdk.v2.model.special.FcHijriHolidayInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcLuckAmuletInfo
import com.pritezo.fitcloud.sdk.v2.model.special.packNibbles
import com.pritezo.fitcloud.sdk.v2.operation.CustomCardsLimitOperation
import com.pritezo.fitcloud.sdk.v2.operation.GSensorGameOperation
import com.pritezo.fitcloud.sdk.v2.operation.HabitListOperation
import com.pritezo.fitcloud.sdk.v2.operation.IndexProgressOperation
import com.pritezo.fitcloud.sdk.v2.operation.ScheduleListOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetDateTimeOperation
import com.pritezo.fitcloud.sdk.v2.operation.SetTimeOperation
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.group.ScheduleEncoder
import com.pritezo.fitcloud.sdk.v2.protocol.group.WeatherEncoder
import com.pritezo.fitcloud.sdk.v2.features.builtin.GpsHotStartFeature
import com.pritezo.fitcloud.sdk.v2.utils.Util
import com.pritezo.fitcloud.sdk.v2.utils.notification.NotificationListenerServiceUtil
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.base.utils.substringMaxBytes

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

import timber.log.Timber

/**
 * Every send goes through connector. configFeature supplies the feature flags and device limits,
 * and all GPS hot-start calls are delegated to gpsHotStartFeature.
 */
class DirectChatBodyWrapper(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
    private val gpsHotStartFeature: GpsHotStartFeature,
) : FcSettingsFeature, FcFeature, SpeechFeature {

    /**
     * Screen shape stored by cacheShape after an LCD-shape or dial-push reply and read by
     * currentShape. Volatile so a write from a reply callback is visible to readers on other
     * threads. It is reset to null whenever the connector leaves CONNECTED, and on release.
     */
    @Volatile
    private var shape: FcShape? = null

    /**
     * Subscription to connector state, kept so release() can dispose it.
     */
    private val connectorStateDisposable: Disposable
    /**
     * Epoch millis before which sendWeatherHourGroups waits before its next send; 0 means no wait.
     */
    private var weatherDeadline: Long = 0L
    /**
     * Maximum UTF-8 bytes of a custom card's content. It starts at 241 (4 * 60 + 1) and is
     * replaced by the device's value once requestCustomCards succeeds.
     */
    private var contentLimit = 4 * 60 + 1

    init {
        // On every reconnect the weather dedupe cache is dropped, so the first setWeather after
        // connecting is sent even with unchanged data. Any other state clears the cached shape, so
        // currentShape returns null until the next shape reply arrives.
        connectorStateDisposable = connector.observerConnectorState().subscribe {
            when (it) {
                ConnectorState.CONNECTED -> {
                    lastWeatherKeyData = null
                }

                else -> {
                    shape = null
                }
            }
        }
    }

    /**
     * After this the caches are no longer reset on connection changes.
     */
    override fun release() {
        shape = null
        connectorStateDisposable.dispose()
    }

    /**
     * Returns null until a shape reply has been cached on the current connection.
     */
    fun currentShape(): FcShape? {
        return shape
    }

    /**
     * Prefers the shape derived locally from the lcd code when that shape is a circle. Otherwise
     * it keeps the shape the device reported, including when the lcd code yields no local shape.
     */
    private fun cacheShape(lcd: Int, shape: FcShape) {
        val localShape = FcShape.createFromLcd(lcd)
        val cachedShape = if (localShape?.isShapeCircle() == true) {
            localShape
        } else {
            shape
        }
        this.shape = cachedShape
        Timber.tag(EMPTY).i(
            "cache device shape lcd=%d circle=%b %dx%d corners=%d",
            lcd,
            cachedShape.isShapeCircle(),
            cachedShape.width,
            cachedShape.height,
            cachedShape.corners,
        )
    }

    /**
     * Kept for the old API. Unsupported devices get FcUnSupportFeatureException without any packet
     * being sent, and a parsed reply also refreshes the cached shape.
     */
    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    override fun requestLcdShape(): Single<FcLcdShape> {
        return if (configFeature.deviceInfo.isUnSupportFeature(290)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x7D.toByte()),
                FcProtocolPacket(2, 0x7E.toByte()),
            ).map { protocolPacket ->
                ProtocolPacketCodec.parseLcdShape(protocolPacket)
            }.doOnSuccess {
                cacheShape(it.lcd, it.shape)
            }
        }
    }

    /**
     * Like the other request methods, this passes sendSingleResponse the request packet and the
     * reply packet, then decodes the reply with ProtocolPacketCodec; no feature check is made
     * here.
     */
    override fun requestUiInfo(): Single<FcUiInfo> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0x43.toByte()),
            FcProtocolPacket(2, 0x44.toByte()),
        ).map { protocolPacket ->
            ProtocolPacketCodec.parseUiInfo(protocolPacket)
        }
    }

    /**
     * Only asks the device to act; no reply is awaited by this call.
     */
    override fun requestAmulet(): Completable {
        return sendNoResponse(connector, FcProtocolPacket(8, 0x76.toByte()))
    }

    override fun sendLuck(info: FcLuckAmuletInfo): Completable {
        // Payload layout: two bytes of packed nibbles for the three luck numbers and the rate,
        // three RGB triples at bytes 2..10, direction at byte 11, text length at byte 12, then the
        // suggestion text. A 250-byte text is capped at 200, giving a 213-byte value.
        val textBytes = info.todaySuggestion.toByteArray(StandardCharsets.UTF_8)
        val textLength = textBytes.size.coerceAtMost(200)
        val value = ByteArray(13 + textLength).apply {
            val luckBytes = packNibbles(
                info.luckNumber1,
                info.luckNumber2,
                info.luckNumber3,
                info.luckRate,
            )
            set(0, luckBytes[0])
            set(1, luckBytes[1])

            set(2, info.luckColor1.r.toByte())
            set(3, info.luckColor1.g.toByte())
            set(4, info.luckColor1.b.toByte())

            set(5, info.luckColor2.r.toByte())
            set(6, info.luckColor2.g.toByte())
            set(7, info.luckColor2.b.toByte())

            set(8, info.luckColor3.r.toByte())
            set(9, info.luckColor3.g.toByte())
            set(10, info.luckColor3.b.toByte())

            set(11, info.luckDirection.toByte())

            set(12, textLength.toByte())
            System.arraycopy(textBytes, 0, this, 13, textLength)
        }
        return sendNoResponse(connector, FcProtocolPacket(8, 0x73.toByte(), value))
    }

    /**
     * Each id is sent as its low byte only.
     */
    override fun sendLoverAmulet(amuletId: Int, loveAmuletId: Int): Completable {
        return sendNoResponse(connector, FcProtocolPacket(8, 0x75.toByte(), byteArrayOf(amuletId.toByte(), loveAmuletId.toByte())))
    }

    /**
     * The reply is parsed against the current deviceInfo, so the decoded fields depend on the
     * connected device.
     */
    override fun requestLatestHealthData(): Single<FcHealthDataResult> {
        return if (configFeature.deviceInfo.isUnSupportFeature(265)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(5, 0x42.toByte()),
                FcProtocolPacket(5, 0x43.toByte()),
            ).map {
                ProtocolPacketCodec.parseHealthData(it, configFeature.deviceInfo)
            }
        }
    }

    /**
     * The first bytes of the reply are turned into a pair by unpackFirstBytesLaser.
     */
    override fun requestLaserState(): Single<Pair<Int, Int>> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0xFA.toByte()),
            FcProtocolPacket(2, 0xFB.toByte()),
        ).map { packet ->
            packet.unpackFirstBytesLaser()
        }
    }

    /**
     * The audio-device methods below only forward to connector.builtinFeatures; nothing is cached
     * in this class.
     */
    override fun observerAudioDeviceSupport(): Observable<Boolean> {
        return connector.builtinFeatures.observeBondSupported()
    }

    override fun isAudioDeviceSupport(): Boolean {
        return connector.builtinFeatures.isSupportedDevice()
    }

    override fun observerAudioDeviceAddress(): Observable<Optional<String>> {
        return connector.builtinFeatures.observeAddress2()
    }

    override fun getAudioDeviceAddress(): String? {
        return connector.builtinFeatures.currentAddress()
    }

    override fun unbindAudioDevice(): Completable {
        // Drops the result of removing the bond and reports only completion or error.
        return connector.builtinFeatures.removeCurrentBond().ignoreElement()
    }

    override fun isAudioDeviceAutoBond(): Boolean {
        return connector.builtinFeatures.autoBond
    }

    override fun setAudioDeviceAutoBond(autoBond: Boolean) {
        connector.builtinFeatures.autoBond = autoBond
    }

    /**
     * Returns the first key-data byte of the reply. A reply without key data throws from the !!
     * and fails the Single.
     */
    override fun requestLanguage(): Single<Byte> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0xA5.toByte()),
            FcProtocolPacket(2, 0xA6.toByte()),
        ).map { packet ->
            packet.keyData!![0]
        }
    }

    override fun setLanguage(lang: Byte): Completable {
        // The language code is followed by three zero bytes to fill the four-byte value.
        return sendNoResponse(connector, FcProtocolPacket(2, 0x3a, byteArrayOf(lang, 0, 0, 0)))
    }

    /**
     * Shutdown, reboot and reset send packets with no value, and no reply is awaited.
     */
    override fun deviceShutdown(): Completable {
        return sendNoResponse(connector, FcProtocolPacket(2, 0x41.toByte()))
    }

    override fun deviceReboot(): Completable {
        return sendNoResponse(connector, FcProtocolPacket(2, 0x42.toByte()))
    }

    override fun deviceReset(): Completable {
        return sendNoResponse(connector, FcProtocolPacket(2, 0x40.toByte()))
    }

    /**
     * Runs CustomCardsLimitOperation and stores its contentLimit, so later setCustomCards calls
     * trim content to the device's limit. singleOrError fails if the operation emits no item or
     * more than one.
     */
    override fun requestCustomCards(): Single<FcCustomCardsLimit> {
        return if (configFeature.deviceInfo.isUnSupportFeature(528)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            connector
                .operation(
                    CustomCardsLimitOperation()
                )
                .singleOrError()
                .doOnSuccess {
                    contentLimit = it.contentLimit
                }
        }
    }

    /**
     * Each card becomes its own packet. flatMapCompletable subscribes to all sends without waiting
     * for one to finish, and completes after every send has completed; it fails on the first
     * error.
     */
    override fun setCustomCards(vararg cards: FcCustomCard): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(528)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return Observable.fromIterable(cards.asIterable())
            .flatMapCompletable { card ->
                val titleBytes = card.title.toByteArray(StandardCharsets.UTF_8)
                // The title is capped at 32 UTF-8 bytes and the content at contentLimit bytes.
                // Layout: id, title length, title, two-byte big-endian content length, content.
                // For example, a 5-byte title and 300-byte content under the default limit give 4
                // + 5 + 241 = 250 bytes, with length bytes 0x00 0xF1.
                val titleLength = titleBytes.size.coerceAtMost(32)

                val contentBytes = card.content.toByteArray(StandardCharsets.UTF_8)
                val contentLength = contentBytes.size.coerceAtMost(contentLimit)

                val value = ByteArray(4 + titleLength + contentLength).apply {
                    set(0, card.id.toByte())

                    set(1, titleLength.toByte())
                    System.arraycopy(titleBytes, 0, this, 2, titleLength)

                    set(2 + titleLength, (contentLength shr 8 and 0xff).toByte())
                    set(3 + titleLength, (contentLength and 0xff).toByte())
                    System.arraycopy(contentBytes, 0, this, 4 + titleLength, contentLength)
                }
                sendNoResponse(connector, FcProtocolPacket(2, 0xC6.toByte(), value))
            }
    }

    /**
     * Shares key 0xC7 with sortCustomCards. A leading 0x02 marks a delete, followed by the count
     * and each id as one byte, so deleting ids 3 and 7 sends 02 02 03 07.
     */
    override fun deleteCustomCards(vararg ids: Int): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(528)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        val value = ByteArray(2 + ids.size).apply {
            set(0, 0x02.toByte())
            set(1, ids.size.toByte())
            ids.forEachIndexed { index, id ->
                set(2 + index, id.toByte())
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(2, 0xC7.toByte(), value))
    }

    /**
     * Same layout as deleteCustomCards but with a leading 0x01; the ids are listed in the order
     * wanted on the device.
     */
    override fun sortCustomCards(vararg ids: Int): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(528)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        val value = ByteArray(2 + ids.size).apply {
            set(0, 0x01.toByte())
            set(1, ids.size.toByte())
            ids.forEachIndexed { index, id ->
                set(2 + index, id.toByte())
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(2, 0xC7.toByte(), value))
    }

    /**
     * Forwards to connector.connectionAbility.
     */
    @Deprecated("Use fcSDK.batteryAbility.requestBattery")
    override fun requestBattery(): Single<FcBatteryStatus> {
        return connector.connectionAbility.requestBattery()
    }

    override fun requestYogaAudioInfo(): Completable {
        return sendNoResponse(connector, FcProtocolPacket(8, 0x80.toByte()))
    }

    /**
     * The first reply byte is read as signed, so values 0x80..0xFF become negative and are clamped
     * to 0. For example, 0x85 reads as -123 and yields 0.
     */
    override fun requestEnterDfu(): Single<Int> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(1, 0x01.toByte()),
            FcProtocolPacket(1, 0x02.toByte()),
        ).map { packet ->
            0.coerceAtLeast(packet.keyData!![0].toInt())
        }
    }

    /**
     * The GPS hot-start calls below all forward to gpsHotStartFeature, which holds the provider
     * and the local EPO time.
     */
    override fun requestGpsHotStartTimeInfo(): Single<FcGpsTimeInfo> {
        return gpsHotStartFeature.requestGpsTimeInfo()
    }

    override fun setGpsLocationInfo(location: FcGpsLocationInfo): Completable {
        return gpsHotStartFeature.setGpsLocation(location)
    }

    override fun setGpsEpoUpgradeMode(readyForUpdate: Boolean): Completable {
        return gpsHotStartFeature.sendEpoUpdateFlag(readyForUpdate)
    }

    override fun setGpsHotStartProvider(provider: FcGpsHotStartProvider?) {
        gpsHotStartFeature.provider = provider
    }

    override fun observerGpsHotStartUpdateState(): Observable<Int> {
        val feature = gpsHotStartFeature ?: throw NullPointerException("Not settings FcBuiltInFeatures.gpsHotStartProvider")
        return feature.observeUpdateState()
    }

    override fun updateGpsHotStart(force: Boolean): Completable {
        return gpsHotStartFeature.update(force)
    }

    override fun clearLocalGpsHotStartTime() {
        gpsHotStartFeature.clearEpoTime()
    }

    /**
     * A question (type 0x00) and an answer (type 0x01) share the same chat packet, built by
     * sendChatTextPacket.
     */
    override fun sendChatTextQuestion(text: String, hasFrom: Boolean, limitUtfBytes: Int): Completable {
        return sendChatTextPacket(0x00, text, hasFrom, limitUtfBytes)
    }

    override fun sendChatTextAnswer(text: String, hasFrom: Boolean, limitUtfBytes: Int): Completable {
        return sendChatTextPacket(0x01, text, hasFrom, limitUtfBytes)
    }

    /**
     * Maps isLengthExceeded to content type 1 or 0 and sends it through the transfer text packet;
     * hasFrom controls the two trailing 0xCC bytes.
     */
    override fun sendTransfer(isLengthExceeded: Boolean, text: String, hasFrom: Boolean, limitUtfBytes: Int): Completable {
        return sendTransferTextPacket((if (isLengthExceeded) 1 else 0).toByte(), text, hasFrom, limitUtfBytes)
    }

    override fun sendDietSuggestion(dinnertime: Int, success: Boolean, data: ByteArray): Completable {
        // Layout: meal time, status (0 on success, 1 otherwise), two-byte big-endian data length,
        // then the data. For example, 300 bytes of data give the length bytes 0x01 0x2C.
        val keyValue = ByteArray(4 + data.size).apply {
            set(0, dinnertime.toByte())
            //status
            set(1, (if (success) 0 else 1).toByte())
            // Data length
            set(2, (data.size shr 8 and 0xFF).toByte())
            // data length
            set(3, (data.size and 0xFF).toByte())
            System.arraycopy(data, 0, this, 4, data.size)
        }
        val keyFrame = FcProtocolPacket(8, 0x6d.toByte(), keyValue)
        return sendNoResponse(connector, keyFrame)
    }

    /**
     * Analysis uses type 0x01 and suggestion uses 0x02 in the shared health packet built by
     * sendHealthData.
     */
    override fun sendHealthAnalysis(status: Int, data: ByteArray): Completable {
        return sendHealthData(0x01.toByte(), status.toByte(), data)
    }

    override fun sendHealthSuggestion(status: Int, data: ByteArray): Completable {
        return sendHealthData(0x02.toByte(), status.toByte(), data)
    }

    /**
     * requestSchedules, setSchedules and setAllowDeviceModifySchedule share the same feature
     * check.
     */
    override fun requestSchedules(): Single<List<FcSchedule>> {
        return if (configFeature.deviceInfo.isUnSupportFeature(282)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x6B.toByte()),
                FcProtocolPacket(2, 0x6C.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.decodeSchedules(packet)
            }
        }
    }

    override fun setSchedules(schedules: List<FcSchedule>?): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(282)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Encoding, including the null-list case, is left to ProtocolPacketCodec.encodeSchedules.
        val packet = ProtocolPacketCodec.encodeSchedules(schedules)
        return sendNoResponse(connector, packet)
    }

    override fun requestSupportGameTypes(): Single<IntArray> {
        return if (configFeature.deviceInfo.isUnSupportFeature(14)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x72.toByte()),
                FcProtocolPacket(2, 0x73.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseSupportGameTypes(packet)
            }
        }
    }

    override fun setAllowDeviceModifySchedule(allow: Boolean): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(282)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Sends a single byte: 1 to allow, 0 to deny.
        return sendNoResponse(connector, FcProtocolPacket(2, 0x71.toByte(), if (allow) byteArrayOf(1) else byteArrayOf(0)))
    }

    override fun requestAlarms(): Single<List<FcAlarm>> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0x03.toByte()),
            FcProtocolPacket(2, 0x04.toByte()),
        ).map { packet ->
            ProtocolPacketCodec.decodeAlarms(packet)
        }
    }

    /**
     * There is no feature check here; the codec receives the list, or null, as given.
     */
    override fun setAlarms(alarms: List<FcAlarm>?): Completable {
        val packet = ProtocolPacketCodec.encodeAlarms(alarms)
        return sendNoResponse(connector, packet)
    }

    override fun requestAlbumShape(): Single<FcAlbumShape> {
        return if (configFeature.deviceInfo.isUnSupportFeature(526)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0xC2.toByte()),
                FcProtocolPacket(2, 0xC3.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseAlbumShape(packet)
            }
        }
    }

    override fun requestExerciseGoal(): Single<FcExerciseGoal> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0x99.toByte()),
            FcProtocolPacket(2, 0x9A.toByte()),
        ).map { packet ->
            ProtocolPacketCodec.decodeExerciseGoal(packet)
        }
    }

    override fun setExerciseGoal(goal: FcExerciseGoal): Completable {
        val packet = ProtocolPacketCodec.encodeExerciseGoal(goal)
        return sendNoResponse(connector, packet)
    }

    /**
     * Builds a 12-byte value holding step, distance and calorie as four bytes each from
     * BytesUtil.int2Bytes, at offsets 0, 4 and 8. This overload writes key 0x06 directly, while
     * the other one goes through ProtocolPacketCodec.
     */
    override fun setExerciseGoal(step: Int, distance: Int, calorie: Int): Completable {
        val stepBytes = BytesUtil.int2Bytes(step, true)
        val distanceBytes = BytesUtil.int2Bytes(distance, true)
        val calorieBytes = BytesUtil.int2Bytes(calorie, true)
        val value = ByteArray(12)
        System.arraycopy(stepBytes, 0, value, 0, 4)
        System.arraycopy(distanceBytes, 0, value, 4, 4)
        System.arraycopy(calorieBytes, 0, value, 8, 4)
        return sendNoResponse(connector, FcProtocolPacket(2, 0x06.toByte(), value))
    }

    override fun setPrayerSwitch(prayerSwitch: Map<FcPrayerType, Boolean>): Completable {
        // Unlike getPrayerSwitch, unsupported devices make this complete without sending anything.
        return if (configFeature.deviceInfo.isUnSupportFeature(563)) {
            Completable.complete()
        } else {
            // Each entry becomes two bytes, the type value then 1 or 0, in the map's iteration
            // order; two entries give a 4-byte value.
            val keyValue = ByteArray(2 * prayerSwitch.size).apply {
                var index = 0
                prayerSwitch.forEach {
                    set(index, it.key.value.toByte())
                    set(index + 1, (if (it.value) 1 else 0).toByte())
                    index += 2
                }
            }
            sendNoResponse(connector, FcProtocolPacket(8, 0x33.toByte(), keyValue))
        }
    }

    /**
     * Unsupported devices get an error here, not an empty map.
     */
    override fun getPrayerSwitch(): Single<Map<FcPrayerType, Boolean>> {
        return if (configFeature.deviceInfo.isUnSupportFeature(563)) {
            Single.error(FcUnSupportFeatureException())
        } else
            sendSingleResponse(
                connector,
                FcProtocolPacket(8, 0x34.toByte()),
                FcProtocolPacket(8, 0x35.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parsePrayerSwitches(packet)
            }
    }

    override fun setPrayerTimes(prayerTimeList: List<List<Int>>, timestamp: Long): Completable {
        // Also completes silently on unsupported devices.
        return if (configFeature.deviceInfo.isUnSupportFeature(563)) {
            Completable.complete()
        } else {
            // Value: the compact encoding of the start of the day containing timestamp, then every
            // time of every inner list as two bytes from short2Bytes, flattened in order. Each
            // time is converted to Short first.
            val valueList = mutableListOf<Byte>().apply {
                addAll(ProtocolPacketCodec.encodeCompactTime(Util.getStartOfDay(timestamp)).toList())
                prayerTimeList.forEach { subList ->
                    subList.forEach { time ->
                        addAll(BytesUtil.short2Bytes(time.toShort(), true).toList())
                    }
                }
            }
            sendNoResponse(connector, FcProtocolPacket(8, 0x32.toByte(), valueList.toByteArray()))
        }
    }

    override fun sendPrayerData(prayerTimeList: List<Long>): Completable {
        // Four compact-time bytes per timestamp, written at offset 4 * index; three timestamps
        // give a 12-byte value. No feature check is made.
        val keyValue = ByteArray(4 * prayerTimeList.size).apply {
            prayerTimeList.forEachIndexed { index, l ->
                val vlaue = ProtocolPacketCodec.encodeCurrentCompactTime(l)
                set(4 * index + 0, vlaue[0])
                set(4 * index + 1, vlaue[1])
                set(4 * index + 2, vlaue[2])
                set(4 * index + 3, vlaue[3])
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(2, 0xfe.toByte(), keyValue))
    }

    override fun sendTranslatePlayPrepare(keyData: ByteArray): Completable {
        // The caller's bytes are sent unchanged as the value.
        return sendNoResponse(connector, FcProtocolPacket(8, 0x29.toByte(), keyData))
    }

    override fun requestHabits(): Single<List<FcHabit>> {
        return if (configFeature.deviceInfo.isUnSupportFeature(296)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            // HabitListOperation receives the HABIT_ACHIEVE_GOAL support flag. singleOrError fails
            // if the operation emits no list or more than one.
            configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.HABIT_ACHIEVE_GOAL).let {
                connector
                    .operation(HabitListOperation(it))
                    .singleOrError()
            }
        }
    }

    override fun setHabits(habits: List<FcHabit>?): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(296)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // The codec's packets are sent as one group by FcGroupNoResponseOperation, and the
            // encoding depends on whether feature 519 is supported.
            connector
                .operation(
                    FcGroupNoResponseOperation(
                        ProtocolPacketCodec.encodeHabits(
                            habits,
                            configFeature.deviceInfo.isSupportFeature(
                                519
                            )
                        )
                    )
                )
                .ignoreElements()
        }
    }

    override fun setLocationPermissionStatus(isPermission: Boolean): Completable {
        // Stores an app-supplied override and resends all four statuses, not just location.
        locationPermission = if (isPermission) 1 else 0
        return sendPermissionStatusChanged()
    }

    /**
     * Permission overrides: -1 means not set, so sendPermissionStatusChanged checks the system
     * state instead; 1 means granted and 0 denied.
     */
    private var smsPermission = -1
    private var locationPermission = -1
    private var notificationPermission = -1
    private var readCallPermission = -1

    override fun setSmsSendPermissionStatus(isPermission: Boolean): Completable {
        smsPermission = if (isPermission) 1 else 0
        return sendPermissionStatusChanged()
    }

    override fun setNotificationPermissionStatus(isPermission: Boolean): Completable {
        notificationPermission = if (isPermission) 1 else 0
        return sendPermissionStatusChanged()
    }

    override fun setReadCallPermissionStatus(isPermission: Boolean): Completable {
        readCallPermission = if (isPermission) 1 else 0
        return sendPermissionStatusChanged()
    }

    /**
     * Each status comes from its override when one is set, otherwise from a live check. The value
     * is four pairs of index and status, with 0x00 for granted and 0xFF for not granted. With only
     * SMS denied it reads 00 FF 01 00 02 00 03 00.
     */
    override fun sendPermissionStatusChanged(): Completable {
        val appContext = connector.application
        val smsGranted = if (smsPermission != -1) smsPermission == 1
        else PermissionChecker.checkSelfPermission(appContext, android.Manifest.permission.SEND_SMS) == PermissionChecker.PERMISSION_GRANTED

        val sms = if (smsGranted) 0x00 else 0xFF
        val locationGranted = if (locationPermission != -1) locationPermission == 1
        else hasLocationPermission(appContext)

        val location = if (locationGranted) 0x00 else 0xFF
        val notificationGranted = if (notificationPermission != -1) notificationPermission == 1
        else NotificationListenerServiceUtil.isEnabled(appContext)

        val notification = if (notificationGranted) 0x00 else 0xFF
        val readCallGranted = if (readCallPermission != -1) readCallPermission == 1
        else hasCallLogPermission(appContext)

        val readCall = if (readCallGranted) 0x00 else 0xFF
        return sendNoResponse(
            connector,
            FcProtocolPacket(
                2,
                0xE6.toByte(),
                byteArrayOf(
                    0x00, sms.toByte(),
                    0x01, location.toByte(),
                    0x02, notification.toByte(),
                    0x03, readCall.toByte(),
                ),
            ),
        )
    }

    override fun requestChargingLight(): Single<Boolean> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0xF2.toByte()),
            FcProtocolPacket(2, 0xF3.toByte()),
        ).map { packet ->
            ProtocolPacketCodec.parseChargingLight(packet)
        }
    }

    override fun setChargingLight(enable: Boolean): Completable {
        // Enable sends 0x01 and disable sends 0x00.
        return sendNoResponse(connector, FcProtocolPacket(2, 0xf1.toByte(), if (enable) byteArrayOf(0x01) else byteArrayOf(0x00)))
    }

    override fun openGSensorData(): Observable<FcGSensorData> {
        // Returns the operation's stream directly, so the caller's subscription controls how long
        // G-sensor data flows.
        return connector.operation(GSensorGameOperation())
    }

    override fun requestPowerSaveMode(): Single<FcPowerSaveMode> {
        return if (configFeature.deviceInfo.isUnSupportFeature(302)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0xA7.toByte()),
                FcProtocolPacket(2, 0xA8.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parsePowerSaveMode(packet)
            }
        }
    }

    override fun setPowerSaveMode(mode: FcPowerSaveMode): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(302)) {
            return Completable.error(FcUnSupportFeatureException())
        } else {
            // With POWER_SAVE_PERIOD the value is five bytes: the enabled flag, then start and
            // end, each encoded by ByteConfig and split into two big-endian bytes. Without that
            // feature only the flag byte is sent.
            val value = if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.POWER_SAVE_PERIOD)) {
                val supportLevel = ByteConfig
                ByteArray(5).apply {
                    set(0, (if (mode.isEnabled) 0x01 else 0x00).toByte())
                    supportLevel.encode(mode.start).let {
                        set(1, (it shr 8 and 0xff).toByte())
                        set(2, (it and 0xff).toByte())
                    }
                    supportLevel.encode(mode.end).let {
                        set(3, (it shr 8 and 0xff).toByte())
                        set(4, (it and 0xff).toByte())
                    }
                }
            } else {
                byteArrayOf((if (mode.isEnabled) 0x01 else 0x00).toByte())
            }
            return sendNoResponse(connector, FcProtocolPacket(2, 0xa9.toByte(), value))
        }
    }

    override fun setTime(): Completable {
        // Completion comes from the operation ending; its items are ignored.
        return connector.operation(SetTimeOperation()).ignoreElements()
    }

    override fun setTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Completable {
        return connector.operation(SetDateTimeOperation(year, month, day, hour, minute, second)).ignoreElements()
    }

    override fun requestLyricColor(): Single<List<Int>> {
        return sendSingleResponse(
            connector,
            FcProtocolPacket(0x02, 0xEF.toByte()),
            FcProtocolPacket(0x02, 0xF0.toByte()),
        ).map { packet ->
            ProtocolPacketCodec.parseLyricColors(packet)
        }
    }

    /**
     * Each channel is clamped to 0..255 first, so 300 is sent as 255 and -5 as 0.
     */
    override fun setLyricColor(red: Int, green: Int, blue: Int): Completable {
        return sendNoResponse(
            connector,
            FcProtocolPacket(
                0x02,
                0xEE.toByte(),
                byteArrayOf(
                    clampToByte(red).toByte(),
                    clampToByte(green).toByte(),
                    clampToByte(blue).toByte(),
                ),
            ),
        )
    }

    override fun setOpusRecordBitrate(bitrate: Int): Completable {
        return sendNoResponse(connector, FcProtocolPacket(8, 0xBA.toByte(), byteArrayOf()))
    }

    override fun requestWorldClockList(): Single<List<FcWorldClock>> {
        // A world-clock maximum of 0 means the device does not support world clocks.
        return if (supportMaxWorldClocks() == 0) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(0x08, 0x3a.toByte()),
                FcProtocolPacket(0x08, 0x3b.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseWorldClocks(packet)
            }
        }
    }

    override fun setWorldClockList(list: List<FcWorldClock>): Completable {
        val maxCount = supportMaxWorldClocks()
        if (maxCount == 0) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // City names share the packet budget. The budget is getGoalLimit(), or 277 when that is
        // null, minus 4. It is split over maxCount clocks, less 5 bytes of per-clock header, and
        // capped at 63. With the default and maxCount 5, that is 273 / 5 - 5 = 49 bytes per name.
        val mtu = (configFeature.deviceSettings.getGoalLimit() ?: 277).minus(4)
        val eachNameLength = mtu / maxCount - 5
        Timber.tag(DirectChatBodyWrapper.EMPTY).i("WorldClock name limit:$eachNameLength")
        val nameLimit = eachNameLength.coerceAtMost(63)

        val count = list.size
        val valueList = ArrayList<Byte>()
        // Local offset from UTC in minutes at the current moment, so daylight saving is included.
        val defaultTimeZone = Calendar.getInstance(Locale.getDefault()).let {
            it.timeZone.getOffset(it.timeInMillis).div(60).div(1000)
        }
        // Header: clock count; sign of the local offset (0 when ahead or equal, 1 when behind);
        // the whole hours and remaining minutes of its absolute value. An offset of -330 minutes
        // gives 01 05 1E.
        valueList.add(count.toByte())
        valueList.add(
            if (defaultTimeZone >= 0) {
                0x00
            } else {
                0x01
            }.toByte()
        )
        valueList.add(Math.abs(defaultTimeZone).div(60).toByte())
        valueList.add(Math.abs(defaultTimeZone).mod(60).toByte())
        // Per clock: id, sign, hours and minutes as in the header, name length, then the city name
        // cut to nameLimit bytes by substringMaxBytes. A null result writes length 0 and no name
        // bytes.
        list.forEach { clock ->
            valueList.add(clock.id.toByte())
            val zoneOffset = clock.zoneOffsetMillis.div(60).div(1000)
            valueList.add(
                if (zoneOffset >= 0) {
                    0x00
                } else {
                    0x01
                }.toByte()
            )
            valueList.add(Math.abs(zoneOffset).div(60).toByte())
            valueList.add(Math.abs(zoneOffset).mod(60).toByte())
            val theName = clock.cityName.substringMaxBytes(nameLimit)?.toByteArray(StandardCharsets.UTF_8)
            val byteSize = theName?.count() ?: 0
            valueList.add(byteSize.toByte())
            theName?.apply {
                valueList.addAll(this.toList())
            }
        }

        val packet = FcProtocolPacket(0x08, 0x39.toByte(), valueList.toByteArray())
        return sendNoResponse(connector, packet)
    }

    override fun supportMaxWorldClocks(): Int {
        // A null maximum from deviceSettings is treated as 0, meaning unsupported.
        return configFeature.deviceSettings.getMaxWorldClocks() ?: 0
    }

    override fun requestSportPushInfo(): Single<List<FcSportSpace>> {
        return if (configFeature.deviceInfo.isUnSupportFeature(19)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x82.toByte()),
                FcProtocolPacket(2, 0x83.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseSportSpaces(packet)
            }
        }
    }

    override fun requestDialPushInfo(): Single<FcDialPushInfo> {
        val deviceInfo = configFeature.deviceInfo
        return if (deviceInfo.isUnSupportFeature(263)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            // Fetches the dial push info, then asks for the LCD shape to complete it. If the shape
            // request fails, including on devices without that feature, the info is parsed with no
            // shape instead of failing the whole call.
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x52.toByte()),
                FcProtocolPacket(2, 0x53.toByte()),
            ).flatMap { packet ->
                requestLcdShape().map { ProtocolPacketCodec.parseDialPush(packet, it, deviceInfo) }.onErrorReturn {
                    ProtocolPacketCodec.parseDialPush(packet, null, deviceInfo)
                }
            }.doOnSuccess {
                // Caches the shape whenever the parsed result carries one, in addition to the
                // caching already done inside requestLcdShape.
                it.shape?.let { shape ->
                    this@DirectChatBodyWrapper.cacheShape(it.lcd, shape)
                }
            }
        }
    }

    override fun requestGamePushInfo(): Single<List<FcGameSpace>> {
        return if (configFeature.deviceInfo.isUnSupportFeature(287)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x76.toByte()),
                FcProtocolPacket(2, 0x77.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseGamePush(packet)
            }
        }
    }

    /**
     * Devices with SINGLE_GAME_RECORD are asked for one game type directly. Others return every
     * record, and the list is filtered to the requested type here.
     */
    override fun requestHighestGameRecords(type: Int): Single<List<FcGameData>> {
        return if (configFeature.deviceInfo.isUnSupportFeature(14)) {
            Single.error(FcUnSupportFeatureException())
        } else if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SINGLE_GAME_RECORD)) {
            //method 2
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x90.toByte(), byteArrayOf(type.toByte())),
                FcProtocolPacket(2, 0x91.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseGameRecords(packet)
            }
        } else {
            //method 1
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0x74.toByte()),
                FcProtocolPacket(2, 0x75.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseGameRecords(packet).filter { it.gameType == type }
            }
        }
    }

    override fun setGameRankingTrends(trends: List<FcGameRankingTrend>): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(14)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // The size check sits in the supported branch and runs when this method is called, so
            // a list over 60 throws IllegalArgumentException to the caller rather than through the
            // Completable.
            require(trends.size <= 60) { "list size must<=60" }
            // Value: count, then four bytes per trend: the game type as two big-endian bytes, the
            // ranking and the trend. 60 trends give 241 bytes.
            val value = ByteArray(1 + 4 * trends.size).apply {
                set(0, trends.size.toByte())
                trends.forEachIndexed { index, fcGameRankingTrend ->
                    set(1 + 4 * index + 0, (fcGameRankingTrend.gameType shr 8 and 0xff).toByte())
                    set(1 + 4 * index + 1, (fcGameRankingTrend.gameType and 0xff).toByte())
                    set(1 + 4 * index + 2, fcGameRankingTrend.ranking.toByte())
                    set(1 + 4 * index + 3, fcGameRankingTrend.trend.toByte())
                }
            }
            sendNoResponse(connector, FcProtocolPacket(0x02, 0x8f.toByte(), value))
        }
    }

    override fun setPageTurningPresetIndex(index: Int): Completable {
        return if (!isSupportPageTurningPreset()) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // Only the low byte of index is sent.
            sendNoResponse(connector, FcProtocolPacket(8, 0x1C.toByte(), byteArrayOf(index.toByte())))
        }
    }

    override fun getPageTurningPresetInfo(): Single<Pair<Int, Int>> {
        return if (!isSupportPageTurningPreset()) {
            Single.error(FcUnSupportFeatureException())
        } else {
            // The reply is decoded into two integers by parseTwoByteInts.
            sendSingleResponse(
                connector,
                FcProtocolPacket(8, 0x1D.toByte()),
                FcProtocolPacket(8, 0x1E.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseTwoByteInts(packet)
            }
        }
    }

    override fun isSupportPageTurningPreset(): Boolean {
        return configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.MOUSE_POINT_PRESET)
    }

    override fun sendWomenHealth(
        lastMonth: List<FcMenstruation>,
        currentMonth: List<FcMenstruation>,
    ): Completable {
        // Always sends 62 bytes: 31 day values for last month, then 31 for the current month,
        // using indices 0..30 inclusive. Days missing from a shorter list are sent as 0, and
        // entries past index 30 are dropped.
        val valueList = mutableListOf<Byte>().apply {
            for (i in 0.rangeTo(30)) {
                add((lastMonth.getOrNull(i)?.value ?: 0).toByte())
            }
            for (i in 0.rangeTo(30)) {
                add((currentMonth.getOrNull(i)?.value ?: 0).toByte())
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(8, 0x71.toByte(), valueList.toByteArray()))
    }

    override fun sendMessageCameraSwitch(isOpenOrQuit: Boolean): Completable {
        // Sends 0x01 to open and 0x00 to quit.
        return sendNoResponse(connector, FcProtocolPacket(8, 0x08.toByte(), byteArrayOf(if (isOpenOrQuit) 0x01 else 0x00)))
    }

    override fun deleteDial(dialId: Int): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(551)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            val valueList = mutableListOf<Byte>().apply {

            }
            sendNoResponse(connector, FcProtocolPacket(8, 0x06.toByte(), valueList.toByteArray()))
        }
    }

    override fun deleteDialByPosition(position: Int): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(551)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // Value: 0x02 followed by the position byte.
            val valueList = mutableListOf<Byte>().apply {
                add(0x02)
                add(position.toByte())
            }
            sendNoResponse(connector, FcProtocolPacket(8, 0x06.toByte(), valueList.toByteArray()))
        }
    }

    override fun requestSupportScheduleTypes(): Single<List<Int>> {
        // Without SCHEDULE_TYPE, types 0 through 11 are reported as supported without asking the
        // device.
        return if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SCHEDULE_TYPE)) {
            sendSingleResponse(
                connector,
                FcProtocolPacket(0x02, 0xBC.toByte()),
                FcProtocolPacket(0x02, 0xBD.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseUnsignedByteList(packet)
            }
        } else {
            Single.just(listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11))
        }
    }

    override fun getScheduleMaxSize(): Int {
        // The schedule limit is read from deviceSettings.getBrightnessLevel().
        return configFeature.deviceSettings.getBrightnessLevel()
    }

    override fun getLockScreenInfo(): Single<Pair<Boolean, ByteArray>> {
        // The password length comes from getPageCount(). The lock is reported enabled when the
        // first reply byte is 0x00. The next passwordLength bytes form the password, or fewer if
        // the reply is shorter.
        val passwordLength = configFeature.deviceSettings.getPageCount()
        return sendSingleResponse(
            connector,
            FcProtocolPacket(8, 0x84.toByte()),
            FcProtocolPacket(8, 0x85.toByte()),
        ).map {
            val enable = it.keyData!![0].toInt() == 0x00
            val value = it.keyData!!
                .drop(1).take(passwordLength)
                .mapIndexed { index, byte ->
                    byte
                }.toByteArray()
            Pair(enable, value)
        }
    }

    override fun setLockGame(enable: Boolean, password: ByteArray, firstValue: Int, secondValue: Int): Single<Boolean> {
        val passwordLength = configFeature.deviceSettings.getPageCount()
        // The length check runs before the feature check and throws when the method is called.
        // Value: enable flag, password, then firstValue and secondValue as two big-endian bytes
        // each; a 4-byte password gives a 9-byte value.
        require(password.size == passwordLength) { "password must be length $passwordLength" }
        if (configFeature.deviceInfo.isUnSupportFeature(14)) {
            return Single.error(FcUnSupportFeatureException())
        }
        val value = ByteArray(5 + passwordLength).apply {
            this[0] = (if (enable) 1 else 0).toByte()
            System.arraycopy(password, 0, this, 1, passwordLength)
            this[1 + passwordLength] = (firstValue shr 8 and 0xff).toByte()
            this[2 + passwordLength] = (firstValue and 0xff).toByte()
            this[3 + passwordLength] = (secondValue shr 8 and 0xff).toByte()
            this[4 + passwordLength] = (secondValue and 0xff).toByte()
        }
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0x8D.toByte(), value),
            FcProtocolPacket(2, 0x8E.toByte()),
        ).map {
            // A first reply byte of 0 means the device accepted the setting.
            it.keyData!![0].toInt() == 0
        }
    }

    override fun setLockScreen(enable: Boolean, password: ByteArray): Single<Boolean> {
        val passwordLength = configFeature.deviceSettings.getPageCount()
        // Same password rule as setLockGame. The value is the enable flag followed by the
        // password, and a first reply byte of 0 means success.
        require(password.size == passwordLength) { "password must be length $passwordLength" }
        if (configFeature.deviceInfo.isUnSupportFeature(280)) {
            return Single.error(FcUnSupportFeatureException())
        }
        val value = ByteArray(1 + passwordLength).apply {
            this[0] = (if (enable) 1 else 0).toByte()
            System.arraycopy(password, 0, this, 1, passwordLength)
        }
        return sendSingleResponse(
            connector,
            FcProtocolPacket(2, 0x68.toByte(), value),
            FcProtocolPacket(2, 0x69.toByte()),
        ).map {
            it.keyData!![0].toInt() == 0
        }
    }

    override fun setAliAgentData(data: ByteArray): Completable {
        if (configFeature.deviceInfo.isUnSupportFeature(299)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // 每包数据最大长度是 381
        val maxPacketLen = 381
        // totalCount 表示数据包的总数
        val totalCount = ceil(data.size.div(maxPacketLen.toFloat())).toInt()
        // totalLength 表示 data 的总长度
        val totalLength = data.size
        // Data is split into chunks of at most 381 bytes. Each chunk header holds the chunk count,
        // chunk index, total length and this chunk's length, both lengths as two big-endian bytes.
        // 800 bytes give three chunks of 381, 381 and 38; empty data gives no packets at all.
        val lst = ArrayList<FcProtocolPacket>(totalCount)
        for (index in 0 until totalCount) {
            val packetLength = if (index == totalCount - 1) {
                totalLength - maxPacketLen * index
            } else {
                maxPacketLen
            }
            val value = ByteArray(6 + packetLength).apply {
                this[0] = totalCount.toByte()
                this[1] = index.toByte()
                this[2] = (totalLength shr 8 and 0xff).toByte()
                this[3] = (totalLength and 0xff).toByte()

                this[4] = (packetLength shr 8 and 0xff).toByte()
                this[5] = (packetLength and 0xff).toByte()

                System.arraycopy(data, maxPacketLen * index, this, 6, packetLength)
            }
            val packet = FcProtocolPacket(2, 0x9d.toByte(), value)
            lst.add(packet)
        }
        // The chunks go to FcGroupNoResponseOperation as one group, in index order.
        return connector.operation(FcGroupNoResponseOperation(lst)).ignoreElements()
    }

    override fun setMedals(medals: List<FcMedal>?): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(517)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // After the count byte come six bytes per medal: type, number, and the four-byte
            // compact time of its timestamp. A null list sends only a count of 0.
            val value = ByteArray(1 + 6 * (medals?.size ?: 0)).apply {
                set(0, (medals?.size ?: 0).toByte())
                medals?.forEachIndexed { index, fcMedal ->
                    val offset = 1 + 6 * index
                    set(offset, fcMedal.type.toByte())
                    set(offset + 1, fcMedal.number.toByte())
                    val timeBytes = ProtocolPacketCodec.encodeCompactTime(fcMedal.timestamp)
                    set(offset + 2, timeBytes[0])
                    set(offset + 3, timeBytes[1])
                    set(offset + 4, timeBytes[2])
                    set(offset + 5, timeBytes[3])
                }
            }
            sendNoResponse(connector, FcProtocolPacket(2, 0xBB.toByte(), value))
        }
    }

    override fun requestMedals(): Single<FcMedalAndSupport> {
        return if (configFeature.deviceInfo.isUnSupportFeature(517)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            sendSingleResponse(
                connector,
                FcProtocolPacket(2, 0xB9.toByte()),
                FcProtocolPacket(2, 0xBA.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseMedals(packet)
            }
        }
    }

    override fun requestSupportLanguageList(): Single<List<Byte>> {
        return if (configFeature.deviceInfo.isUnSupportFeature(567)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            // Returns the raw language codes decoded by parseByteList.
            sendSingleResponse(
                connector,
                FcProtocolPacket(8, 0x3C.toByte()),
                FcProtocolPacket(8, 0x3D.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseByteList(packet)
            }
        }
    }

    override fun sendQiblaData(qibraTime: Int, data: Int, temperature: Int, distance: Int): Completable {
        // Value: time, data and temperature as one byte each, then distance as two bytes from
        // short2Bytes after conversion to Short.
        val distanceBytes = BytesUtil.short2Bytes(distance.toShort(), true)
        val keyValue = byteArrayOf(qibraTime.toByte(), data.toByte(), temperature.toByte(), distanceBytes[0], distanceBytes[1])
        return sendNoResponse(connector, FcProtocolPacket(8, 0x05.toByte(), keyValue))
    }

    override fun sendInitMltSDKResult(isSenSorInitSuccess: Boolean): Completable {
        // Inverted flag: success sends 0x00 and failure sends 0x01.
        return sendNoResponse(connector, FcProtocolPacket(8, 0x10.toByte(), byteArrayOf(if (!isSenSorInitSuccess) 0x01 else 0x00)))
    }

    override fun setCustomLabels(labels: List<String>?): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(300)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // Up to three labels are sent, each as a length byte then at most 64 UTF-8 bytes. A
            // null list or missing entries give length 0, and labels past the third are ignored;
            // ["ab"] gives 02 61 62 00 00.
            val firstBytes = labels?.getOrNull(0)?.toByteArray(StandardCharsets.UTF_8)
            val firstLength = (firstBytes?.size ?: 0).coerceAtMost(64)
            val secondBytes = labels?.getOrNull(1)?.toByteArray(StandardCharsets.UTF_8)
            val secondLength = (secondBytes?.size ?: 0).coerceAtMost(64)
            val thirdBytes = labels?.getOrNull(2)?.toByteArray(StandardCharsets.UTF_8)
            val thirdLength = (thirdBytes?.size ?: 0).coerceAtMost(64)
            val value = ByteArray(3 + firstLength + secondLength + thirdLength).apply {
                //first label length
                this[0] = firstLength.toByte()
                //set first label
                var index = 1
                firstBytes?.apply {
                    if (firstLength > 0) {
                        System.arraycopy(this, 0, this@apply, index, firstLength)
                        index += firstLength
                    }
                }
                //second label length
                this[index] = secondLength.toByte()
                index++
                //second label
                secondBytes?.apply {
                    if (secondLength > 0) {
                        System.arraycopy(this, 0, this@apply, index, secondLength)
                        index += secondLength
                    }
                }
                //third label length
                this[index] = thirdLength.toByte()
                //third label
                index++
                thirdBytes?.apply {
                    if (thirdLength > 0) {
                        System.arraycopy(this, 0, this@apply, index, thirdLength)
                        index += thirdLength
                    }
                }
            }
            sendNoResponse(connector, FcProtocolPacket(2, 0x9f.toByte(), value))
        }
    }

    override fun setDialComponent(dialId: Int, dialComponentValue: ByteArray?): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(285)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // A null or empty component value sends only the dial id. Otherwise the value is the
            // id, the component length, then the component bytes.
            val value = if (dialComponentValue == null || dialComponentValue.isEmpty()) byteArrayOf(dialId.toByte())
            else ByteArray(2 + dialComponentValue.size).apply {
                this[0] = dialId.toByte()
                this[1] = dialComponentValue.size.toByte()
                System.arraycopy(dialComponentValue, 0, this, 2, dialComponentValue.size)
            }
            sendNoResponse(connector, FcProtocolPacket(2, 0x70.toByte(), value))
        }
    }

    override fun setNewSchedules(newSchedules: List<FcNewSchedule>?): Completable {
        // The limit comes from getNewScheduleMaxSize, and 0 or less means unsupported.
        val maxCount = getNewScheduleMaxSize()
        if (maxCount <= 0) {
            return Completable.error(FcUnSupportFeatureException())
        }
        return try {
            val mtu = configFeature.deviceSettings.getGoalLimit()
            // ScheduleEncoder splits the schedules into packets using getGoalLimit() and maxCount.
            // An IllegalArgumentException from encoding is returned as an error Completable rather
            // than thrown.
            val packets = ScheduleEncoder(newSchedules ?: emptyList(), mtu, maxCount).encode()
            val frames = ArrayList<FcProtocolPacket>(10)
            packets.forEach {
                frames.add(it.packet)
            }
            connector.operation(FcGroupNoResponseOperation(frames)).ignoreElements()
        } catch (e: IllegalArgumentException) {
            Completable.error(e)
        }
    }

    override fun requestNewSchedules(): Single<List<FcNewSchedule>> {
        // Uses the same support rule as setNewSchedules.
        return if (getNewScheduleMaxSize() <= 0) {
            Single.error(FcUnSupportFeatureException())
        } else {
            connector.operation(ScheduleListOperation()).singleOrError()
        }
    }

    override fun sendHijriData(
        dateTriple: Triple<Int, Int, Int>,
        holidayList: List<FcHijriHolidayInfo>,
    ): Completable {
        // Value: Hijri year in two bytes, month, day, holiday count, then nine bytes per holiday.
        // Send errors are swallowed by onErrorComplete.
        val keyValue = ByteArray(1 + 4 + 9 * holidayList.size).apply {
            //hijri year
            val yearBytes = BytesUtil.short2Bytes(dateTriple.first.toShort(), true)
            this[0] = yearBytes[0]
            this[1] = yearBytes[1]
            //hijri month
            this[2] = dateTriple.second.toByte()
            //hijri day
            this[3] = dateTriple.third.toByte()
            //hijri holiday count
            this[4] = holidayList.size.toByte()
            //hijri holiday list, 9 bytes per holiday
            var index = 4
            // index starts at 4 and is pre-incremented, so the first holiday starts at byte 5.
            // Each holiday repeats the current Hijri year, then its month, day and day count, then
            // its date's year in two bytes, month and day.
            holidayList.forEach {
                this[++index] = yearBytes[0]
                this[++index] = yearBytes[1]
                this[++index] = it.holidayMonth.toByte()
                this[++index] = it.holidayDay.toByte()
                this[++index] = it.holidayDayCount.toByte()

                //holiday date year
                val syearBytes = BytesUtil.short2Bytes(it.date.year.toShort(), true)
                this[++index] = syearBytes[0]
                this[++index] = syearBytes[1]
                //holiday date month
                this[++index] = it.date.month.toByte()
                //holiday date day
                this[++index] = it.date.day.toByte()
            }
        }
        val protocolPacket = FcProtocolPacket(8, 0x02, keyValue)
        return sendNoResponse(connector, protocolPacket).onErrorComplete()
    }

    override fun setQrCode(formatType: Int, content: String): Completable {
        // Types 0x80, 0x90 and 0x91 allow 347 bytes and all others 274 (68 * 4 + 2). Longer
        // content fails with IllegalArgumentException instead of being cut.
        val limitLength = when (formatType) {
            0x80, 0x90, 0x91 -> 347
            else -> 68 * 4 + 2
        }
        val byteArray = content.toByteArray(StandardCharsets.UTF_8)
        if (byteArray.size > limitLength) {
            return Completable.error(IllegalArgumentException("Code length exceeds the limit of $limitLength"))
        }
        // Value: format type, two-byte big-endian content length, then the UTF-8 content.
        val keyValue = ByteArray(3 + byteArray.size).apply {
            //qr type
            this[0] = formatType.toByte()
            //qr length
            this[1] = (byteArray.size shr 8 and 0xff).toByte()
            this[2] = (byteArray.size and 0xff).toByte()
            //qr info
            System.arraycopy(byteArray, 0, this, 3, byteArray.size)
        }
        val protocolPacket = FcProtocolPacket(2, 0x85.toByte(), keyValue)
        return sendNoResponse(connector, protocolPacket)
    }

    override fun unbindUser(): Single<Boolean> {
        // Runs at FcPriority.HIGH through executeSingleResponse and returns true when the first
        // reply byte is 0.
        return executeSingleResponse(
            connector,
            FcSingleResponseOperation(
                FcProtocolPacket(3, 0x15.toByte()),
                FcProtocolPacket(3, 0x16.toByte()),
                FcPriority.HIGH,
            ),
        ).map {
            it.keyData!![0].toInt() == 0
        }
    }

    override fun bindLover(): Completable {
        // All lover calls go through setLoverAction with an action code, and onErrorComplete turns
        // any send error into completion.
        return setLoverAction(0x01, null).onErrorComplete()
    }

    override fun unbindLover(): Completable {
        return setLoverAction(0x02, null).onErrorComplete()
    }

    override fun sendLoverMessage(): Completable {
        return setLoverAction(0x05, null).onErrorComplete()
    }

    override fun sendMessageToLoverResult(success: Boolean, isNeedLover: Boolean): Completable {
        // Value byte: 0x02 when isNeedLover is false, otherwise 1 for success and 0 for failure.
        val value = ByteArray(1).apply {
            if (isNeedLover) {
                this[0] = if (success) 0x01 else 0x00
            } else {
                this[0] = 0x02
            }
        }
        return setLoverAction(0x03, value).onErrorComplete()
    }

    override fun setLoveMemorialDay(year: Int, month: Int): Completable {
        // The year and month are each sent as one byte.
        return setLoverAction(0x04, byteArrayOf(year.toByte(), month.toByte())).onErrorComplete()
    }

    override fun sendLoverRemindTime(type: Int, hour: Int, minute: Int): Completable {
        // The time is sent as minutes since midnight in two big-endian bytes, so 07:30 gives 450,
        // sent as 01 C2. Out-of-range values throw IllegalArgumentException when the method is
        // called, before any Completable exists.
        val timestamp = if (hour in 0..23 && minute in 0..59) {
            hour * 60 + minute
        } else {
            throw IllegalArgumentException("无效的时分值")
        }
        return setLoverAction(0x06, byteArrayOf(type.toByte(), (timestamp shr 8).toByte(), timestamp.toByte())).onErrorComplete()
    }

    override fun setWeatherException(exception: Int): Completable {
        return if (configFeature.deviceInfo.isUnSupportFeature(279)) {
            Completable.error(FcUnSupportFeatureException())
        } else {
            // After a successful send the weather cache is cleared, so the next setWeather is sent
            // even with identical data.
            sendNoResponse(connector, FcProtocolPacket(2, 0x67.toByte(), byteArrayOf(exception.toByte()))).doOnComplete {
                lastWeatherKeyData = null
            }
        }
    }

    override fun setWeather(
        city: String,
        updateTime: Long,
        weatherToday: FcWeatherToday,
        forecastStatus: List<FcWeatherForecast>?,
    ): Completable {
        val deviceInfo = configFeature.deviceInfo
        if (deviceInfo.isUnSupportFeature(4)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        val packet = ProtocolPacketCodec.setWeather(
            city,
            updateTime,
            weatherToday,
            forecastStatus,
            deviceInfo.isSupportFeature(FcDeviceInfo.Feature.WEATHER_FORECAST),
            configFeature.deviceSettings.getHourOffset(),
        )
        // Skips the send when the encoded key data equals the last payload sent on this
        // connection. The cache is updated only after a successful send, so a failed send is tried
        // again on the next call.
        if (Arrays.equals(packet.keyData, lastWeatherKeyData)) {
            // Weather data unchanged, nothing to send
            return Completable.complete()
        }
        return sendNoResponse(connector, packet).doOnComplete {
            lastWeatherKeyData = packet.keyData
        }
    }

    /**
     * Key data of the last weather packet sent successfully. It is cleared on connect and by
     * setWeatherException, and is volatile because it is written in completion callbacks.
     */
    @Volatile
    private var lastWeatherKeyData: ByteArray? = null

    override fun setWeather(
        city: String,
        updateTime: Long,
        weatherToday: FcWeatherToday,
        forecastStatus: List<FcWeatherForecast>?,
        weatherHours: List<FcWeatherHour>?,
    ): Completable {

        // The daily weather is sent first, or skipped when unchanged, and hourly data follows with
        // andThen. getTimezone() is read as the hourly maximum: above 0 the grouped path is used;
        // otherwise the single packet is sent if WEATHER_HOURS is supported; otherwise hours are
        // not sent.
        var completable = setWeather(city, updateTime, weatherToday, forecastStatus)
        if (!weatherHours.isNullOrEmpty()) {
            val maxCount = configFeature.deviceSettings.getTimezone()
            Timber.tag(DirectChatBodyWrapper.EMPTY).i("maxWeatherHoursNumber=$maxCount")
            if (maxCount > 0) {
                completable = completable.andThen(sendWeatherHourGroups(weatherHours))
            } else if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.WEATHER_HOURS)) {
                // 小时天气数据
                completable = completable.andThen(sendWeatherPacket(weatherHours))
            }
        }
        return completable
    }

    private fun sendWeatherHourGroups(weatherHours: List<FcWeatherHour>): Completable {
        val maxCount = configFeature.deviceSettings.getTimezone()
        if (maxCount == 0) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // WeatherEncoder splits the hours using getGoalLimit(), the maximum count and
        // getHourOffset(). IndexProgressOperation then sends the resulting packets.
        val packets = WeatherEncoder(
            weatherHours,
            configFeature.deviceSettings.getGoalLimit(),
            maxCount,
            configFeature.deviceSettings.getHourOffset(),
        ).encode()
        val sendOp = connector
            .operation(IndexProgressOperation(packets))
            .ignoreElements()
        // The delay is the time left until weatherDeadline, capped at 2000 ms. It is computed when
        // this method runs, not on subscription, and there is no wait when it is zero or negative.
        val delayTime = (weatherDeadline - System.currentTimeMillis()).coerceAtMost(2000L)
        Timber.i("setWeather delay:$delayTime")
        return if (delayTime > 0) {
            Completable.timer(delayTime, TimeUnit.MILLISECONDS).andThen(sendOp)
        } else {
            sendOp
        }.doOnComplete {
            // The next deadline is set to now plus 10 ms per hour, so 24 hours hold back the next
            // group send by 240 ms.
            weatherDeadline = System.currentTimeMillis() + 10 * weatherHours.size
        }
    }

    private fun sendWeatherPacket(hourList: List<FcWeatherHour>): Completable {
        // The caller passes only non-empty lists; first() would throw on an empty one. Value: the
        // first hour's compact time, the hour count, then six bytes per hour. Those are the code
        // resolved with getHourOffset(), temperature, wind, UV, and visibility as two big-endian
        // bytes. 24 hours give 149 bytes.
        val value = ByteArray(5 + 6 * hourList.size).apply {
            val curUpdateTimeBytes = ProtocolPacketCodec.encodeCompactTime(hourList.first().timestamp)

            this[0] = curUpdateTimeBytes[0]
            this[1] = curUpdateTimeBytes[1]
            this[2] = curUpdateTimeBytes[2]
            this[3] = curUpdateTimeBytes[3]

            this[4] = hourList.size.toByte()

            var index = 5
            hourList.forEach { todayStatus ->
                this[index++] = ProtocolPacketCodec.resolveCode(todayStatus.weatherCode, configFeature.deviceSettings.getHourOffset()).toByte()

                this[index++] = todayStatus.temperature.toByte()
                this[index++] = todayStatus.windForce.toByte()
                this[index++] = todayStatus.ultraviolet.toByte()
                this[index++] = (todayStatus.visibilityMeters shr 8 and 0xff).toByte()
                this[index++] = (todayStatus.visibilityMeters and 0xff).toByte()
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(2, 0xEB.toByte(), value))
    }

    override fun requestSupportSportUiTypes(): Single<IntArray> {
        return if (configFeature.deviceInfo.isUnSupportFeature(19)) {
            Single.error(FcUnSupportFeatureException())
        } else {
            // The reply is decoded as an array of shorts.
            sendSingleResponse(
                connector,
                FcProtocolPacket(0x02, 0x80.toByte()),
                FcProtocolPacket(0x02, 0x81.toByte()),
            ).map { packet ->
                ProtocolPacketCodec.parseShortArray(packet)
            }
        }
    }

    override fun requestSupportQrCodes(): Single<List<Int>> {
        val deviceInfo = configFeature.deviceInfo
        // Simulated devices report no QR codes, and nothing is sent.
        if (deviceInfo.isSimulated()) {
            return Single.just(emptyList())
        }
        return if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GET_SUPPORT_QR_CODE)) {
            sendSingleResponse(
                connector,
                FcProtocolPacket(0x02, 0xA0.toByte()),
                FcProtocolPacket(0x02, 0xA1.toByte()),
            ).map { FeatureListParser(deviceInfo).apply(it) }
        } else {
            // Without the query command, the supported QR code types follow the feature flags
            val list = ArrayList<Int>()
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.COLLECTION_CODE)) {
                list.add(1)
                list.add(2)
                list.add(3)
                list.add(4)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.BUSINESS_CARD)) {
                list.add(33)
                list.add(34)
                list.add(35)
                list.add(36)
                list.add(37)
                list.add(38)
                list.add(39)
                list.add(40)
                list.add(41)
                list.add(42)
                list.add(43)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.INTERNAL_QR_CODE_EXTENSION_1)) {
                list.add(5)
                list.add(6)
                list.add(7)
                list.add(8)
                list.add(9)
                list.add(10)
                list.add(44)
                list.add(45)
                list.add(46)
                list.add(47)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.NUCLEIC_ACID_CODE)) {
                list.add(128)
            }
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.QR_CODE_EXTENSION_1)) {
                list.add(144)
                list.add(145)
            }
            // The list follows the order of the flag checks, not numeric order.
            Single.just(list)
        }
    }

    override fun observerLaserState(): Observable<Pair<Int, Int>> {
        // Listens to all incoming packets, keeps those with key 5, and unpacks the first byte into
        // the pair. A key-5 packet without key data throws inside map and ends the stream with an
        // error.
        return connector.observerProtocolPacket()
            .filter { it.key == 5 }
            .map { it.keyData!![0] }
            .map { firstByte -> firstByte.unpackFirstByteLaser() }
    }

    /**
     * Uses the same transfer packet as sendTransfer, with type as the content type and end
     * controlling the trailing 0xCC bytes.
     */
    override fun sendTranslateText(type: Int, text: String, end: Boolean, maxBytes: Int): Completable =
        sendTransferTextPacket(type.toByte(), text, end, maxBytes)

    fun sendChatTextPacket(type: Byte, text: String, hasFrom: Boolean, limitUtfBytes: Int): Completable {
        val textBytes = text.toByteArray(StandardCharsets.UTF_8)
        var textLength = textBytes.size.coerceAtMost(limitUtfBytes)
        // After capping at limitUtfBytes, the cut point steps back while the byte at it is a UTF-8
        // continuation byte (10xxxxxx), so no character is split. For "aé" (61 C3 A9) with a limit
        // of 2, the byte at index 2 is A9, so only 1 byte is kept.
        while (textLength in 1 until textBytes.size && (textBytes[textLength].toInt() and 0xC0) == 0x80) textLength--
        val value = ByteArray(5 + textLength).apply {
            this[0] = type
            this[1] = (textLength shr 8 and 0xff).toByte()
            this[2] = (textLength and 0xff).toByte()
            System.arraycopy(textBytes, 0, this, 3, textLength)

            // The value always reserves two trailing bytes after type, big-endian length and text.
            // They are 0xCC 0xCC when hasFrom is true and stay 0 otherwise.
            if (hasFrom) {
                this[3 + textLength] = (0xCC).toByte()
                this[4 + textLength] = (0xCC).toByte()
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(2, 0xD2.toByte(), value))
    }

    /**
     * Same layout and trimming as sendChatTextPacket, but sent as FcProtocolPacket(8, 0x0f);
     * hasAmount controls the 0xCC pair.
     */
    private fun sendTransferTextPacket(contextType: Byte, text: String, hasAmount: Boolean, limitUtfBytes: Int): Completable {
        val textBytes = text.toByteArray(StandardCharsets.UTF_8)
        var textLength = textBytes.size.coerceAtMost(limitUtfBytes)
        while (textLength in 1 until textBytes.size && (textBytes[textLength].toInt() and 0xC0) == 0x80) textLength--
        val value = ByteArray(5 + textLength).apply {
            this[0] = contextType
            this[1] = (textLength shr 8 and 0xff).toByte()
            this[2] = (textLength and 0xff).toByte()
            System.arraycopy(textBytes, 0, this, 3, textLength)

            var index = 3 + textLength
            if (hasAmount) {
                this[index++] = (0xCC).toByte()
                this[index] = (0xCC).toByte()
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(8, 0x0f.toByte(), value))
    }

    private fun setLoverAction(action: Byte, data: ByteArray?): Completable {
        // Value: action, data length, data. Null data gives a two-byte value with length 0.
        val length = data?.size ?: 0
        val value = ByteArray(2 + length).apply {
            this[0] = action
            this[1] = length.toByte()
            if (data != null) {
                System.arraycopy(data, 0, this, 2, length)
            }
        }
        return sendNoResponse(connector, FcProtocolPacket(2, 0xE3.toByte(), value))
    }

    private fun sendHealthData(type: Byte, status: Byte, data: ByteArray): Completable {
        // Value: type, status, two-byte big-endian data length, then the data.
        val value = ByteArray(4 + data.size).apply {
            this[0] = type
            this[1] = status
            //Data length
            this[2] = (data.size shr 8 and 0xFF).toByte()
            //Data length
            this[3] = (data.size and 0xFF).toByte()
            System.arraycopy(data, 0, this, 4, data.size)
        }
        return sendNoResponse(connector, FcProtocolPacket(8, 0x31.toByte(), value))
    }

    @Deprecated("Use fcSDK.contacts.getContactsMaxNumber")
    override fun getContactsMaxSize(): Int {
        return connector.deviceAbility.contactsMaxNumber
    }

    @Deprecated("Use fcSDK.contacts.setContacts")
    override fun setContacts(contacts: List<FcContacts>?): Completable {
        return connector.deviceAbility.setContacts(contacts)
    }

    @Deprecated("Use fcSDK.contacts.setContactsProgress")
    override fun setContactsProgress(contacts: List<FcContacts>?): Observable<FcIndexProgress> {
        return connector.deviceAbility.setContactsProgress(contacts)
    }

    @Deprecated("Use fcSDK.contacts.requestContacts")
    override fun requestContacts(): Single<List<FcContacts>> {
        return connector.deviceAbility.requestContacts()
    }

    override fun getAlarmMaxSize(): Int {
        // The alarm limit is read from deviceSettings.getVibrationLevel().
        return configFeature.deviceSettings.getVibrationLevel()
    }

    override fun observerAliAgentData(): Observable<ByteArray> {
        // Keeps incoming packets with key 98; AliAgentDataObservable turns them into the emitted
        // byte arrays.
        val obs = connector.observerProtocolPacket()
            .filter { packet ->
                packet.key == 98
            }
        return AliAgentDataObservable(obs)
    }

    override fun getAiChatResultMaxSize(): Int {
        // The limit is read from deviceSettings.getMenuModeValue().
        return configFeature.deviceSettings.getMenuModeValue()
    }

    override fun getNewScheduleMaxSize(): Int {
        // Read from deviceSettings.getScreenMode(); 0 or less makes both new-schedule calls fail
        // as unsupported.
        return configFeature.deviceSettings.getScreenMode()
    }

    /**
     * Either fine or coarse location counts as granted.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        return PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED ||
                PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
    }

    /**
     * Needs READ_CALL_LOG on every version and, from Android 12 (API 31, VERSION_CODES.S) on,
     * READ_PHONE_STATE as well.
     */
    private fun hasCallLogPermission(context: Context): Boolean {
        if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) != PermissionChecker.PERMISSION_GRANTED
        ) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            PermissionChecker.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PermissionChecker.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }

    /**
     * Keeps a color channel inside 0..255 so toByte() never wraps, e.g. 256 would otherwise become
     * 0.
     */
    private fun clampToByte(value: Int): Int {
        return when {
            value < 0 -> 0
            value > 255 -> 255
            else -> value
        }
    }

    companion object {
        const val EMPTY = ""
    }
}

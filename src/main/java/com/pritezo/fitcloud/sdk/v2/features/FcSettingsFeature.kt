/*
 * Defines the settings and command surface for a connected device as an RxJava 3 contract. Most
 * calls return a Completable for writes, a Single for one-shot reads, or an Observable for streams
 * of updates. A few members return a plain Int or Boolean instead, such as maximum sizes and
 * support checks, and these answer without any subscription. A few others return nothing. Many
 * features come as a request/set pair that shares one model type, so a caller can fetch a value,
 * edit it and send it back.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.apis.ability.spec.FcMenstruation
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
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameRankingTrend
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsLocationInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.gps.FcGpsTimeInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.fitcloud.sdk.v2.model.special.FcHijriHolidayInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcLuckAmuletInfo
import com.pritezo.wearkit.base.utils.Optional

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface FcSettingsFeature {

    /**
     * There are two overloads: one takes three separate Ints and the other an FcExerciseGoal.
     * requestExerciseGoal emits the model type, so its result can be passed straight into the
     * second overload.
     */
    fun setExerciseGoal(step: Int, distance: Int, calorie: Int): Completable
    fun setExerciseGoal(goal: FcExerciseGoal): Completable
    fun requestExerciseGoal(): Single<FcExerciseGoal>

    /**
     * Takes nested Int lists with a Long start timestamp. sendPrayerData further down takes a flat
     * List<Long> instead; the two are separate calls with different shapes.
     */
    fun setPrayerTimes(prayerTimeList: List<List<Int>>, firstDayTimestamp: Long): Completable
    /**
     * The switch map is keyed by FcPrayerType. setPrayerSwitch accepts the same map shape, so a
     * fetched map can be modified and written back.
     */
    fun getPrayerSwitch(): Single<Map<FcPrayerType, Boolean>>
    fun setPrayerSwitch(prayerSwitch: Map<FcPrayerType, Boolean>): Completable

    /**
     * supportMaxWorldClocks returns the limit as a plain Int, so the list can be sized before it
     * is sent here.
     */
    fun setWorldClockList(list: List<FcWorldClock>): Completable
    fun requestWorldClockList(): Single<List<FcWorldClock>>

    /**
     * Returns an Observable, so FcGSensorData arrives as a sequence of items while subscribed,
     * rather than as a single reply.
     */
    fun openGSensorData(): Observable<FcGSensorData>

    /**
     * Retrieves supported Alarm amount
     */
    fun getAlarmMaxSize(): Int

    /**
     * getAlarmMaxSize above is synchronous, so the alarm count can be checked before building the
     * list for setAlarms, whose list parameter is nullable.
     */
    fun requestAlarms(): Single<List<FcAlarm>>
    fun setAlarms(alarms: List<FcAlarm>?): Completable

    /**
     * Sets Locally displayed weather data.
     */
    fun setWeather(
        city: String,
        updateTimestamp: Long,
        weatherToday: FcWeatherToday,
        weatherForecasts: List<FcWeatherForecast>?,
    ): Completable

    /**
     * Matches the four-argument overload plus a nullable list of hourly entries. The forecast list
     * is nullable in both overloads, while today's weather is required.
     */
    fun setWeather(
        city: String,
        updateTimestamp: Long,
        weatherToday: FcWeatherToday,
        weatherForecasts: List<FcWeatherForecast>?,
        weatherHours: List<FcWeatherHour>?,
    ): Completable

    fun setWeatherException(exception: Int): Completable

    /**
     * This is the maximum for the FcSchedule calls below. The FcNewSchedule calls further down
     * have their own limit, getNewScheduleMaxSize.
     */
    fun getScheduleMaxSize(): Int

    /**
     * Get Device Schedule entry list
     */
    fun requestSchedules(): Single<List<FcSchedule>>

    fun setSchedules(schedules: List<FcSchedule>?): Completable

    /**
     * Set the time for the device.
     */
    fun setTime(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Completable

    /**
     * Set the time for the device.
     */
    fun setTime(): Completable

    fun requestAmulet(): Completable

    fun requestYogaAudioInfo(): Completable

    fun requestEnterDfu(): Single<Int>

    @Deprecated("Use fcSDK.batteryAbility.requestBattery")
    fun requestBattery(): Single<FcBatteryStatus>

    /**
     * The language is a single Byte. requestLanguage and requestSupportLanguageList emit values of
     * the same type, so an entry from the supported list can be passed here directly.
     */
    fun setLanguage(languageType: Byte): Completable

    fun requestLanguage(): Single<Byte>

    fun requestSupportLanguageList(): Single<List<Byte>>

    fun unbindUser(): Single<Boolean>

    /**
     * get Supported Contacts MaxSize
     */
    @Deprecated("Use fcSDK.contacts.getContactsMaxNumber")
    fun getContactsMaxSize(): Int

    /**
     * get  Contacts
     */
    @Deprecated("Use fcSDK.contacts.requestContacts")
    fun requestContacts(): Single<List<FcContacts>>

    /**
     * set  Contacts
     */
    @Deprecated("Use fcSDK.contacts.setContacts")
    fun setContacts(contacts: List<FcContacts>?): Completable

    /**
     * set Contacts with progress
     */
    @Deprecated("Use fcSDK.contacts.setContactsProgress")
    fun setContactsProgress(contacts: List<FcContacts>?): Observable<FcIndexProgress>

    /**
     * Set the color of the new lyrics
     *
     * @param r red
     * @param g green
     * @param b blue
     *
     */
    fun setLyricColor(r: Int, g: Int, b: Int): Completable

    /**
     * Emits the colour as a list of Ints, matching the three components that setLyricColor takes.
     * The list size is not fixed by this signature.
     */
    fun requestLyricColor(): Single<List<Int>>

    /**
     * get Habits
     */
    fun requestHabits(): Single<List<FcHabit>>

    /**
     * The read side returns FcMedalAndSupport, while setMedals takes a plain List<FcMedal>, so the
     * two sides use different types.
     */
    fun requestMedals(): Single<FcMedalAndSupport>

    fun setHabits(habits: List<FcHabit>?): Completable

    fun setMedals(medals: List<FcMedal>?): Completable

    fun requestDialPushInfo(): Single<FcDialPushInfo>

    /**
     * Returns a synchronous snapshot. observerAudioDeviceSupport below streams Boolean updates
     * instead.
     */
    fun isAudioDeviceSupport(): Boolean

    @Deprecated("Will be delete", ReplaceWith("connector.isAutoCreateBond()"), DeprecationLevel.WARNING)
    fun isAudioDeviceAutoBond(): Boolean

    @Deprecated("", ReplaceWith("connector.getDeviceCanBond()"), DeprecationLevel.WARNING)
    fun getAudioDeviceAddress(): String?

    @Deprecated("Will be delete", ReplaceWith("connector.setAutoCreateBond(enabled)"), DeprecationLevel.WARNING)
    fun setAudioDeviceAutoBond(auto: Boolean)

    fun observerAudioDeviceSupport(): Observable<Boolean>

    @Deprecated("Will be delete", ReplaceWith("connector.observeDeviceCanBond()"), DeprecationLevel.WARNING)
    fun observerAudioDeviceAddress(): Observable<Optional<String>>

    /**
     * Will be delete in the future, please use connector.removeBond
     */
    @Deprecated("Will be delete", ReplaceWith("connector.removeBond().ignoreElement()"), DeprecationLevel.WARNING)
    fun unbindAudioDevice(): Completable

    fun setOpusRecordBitrate(bitrate: Int): Completable

    /**
     * set NotificationPermissionStatus
     */
    fun setNotificationPermissionStatus(hasPermission: Boolean): Completable

    /**
     * set LocationPermissionStatus
     */
    fun setLocationPermissionStatus(hasPermission: Boolean): Completable

    /**
     * set ReadCallPermissionStatus
     */
    fun setReadCallPermissionStatus(hasPermission: Boolean): Completable

    /**
     * set SmsSendPermissionStatus
     */
    fun setSmsSendPermissionStatus(hasPermission: Boolean): Completable

    /**
     * set Permission Status Changed , After the mobile phone setting the permissions
     * 1.setNotificationPermissionStatus
     * 2.setLocationPermissionStatus
     * 3.setReadCallPermissionStatus
     * 4.setSmsSendPermissionStatus
     * then send sendPermissionStatusChanged
     */
    fun sendPermissionStatusChanged(): Completable


    /**
     * Cards are set, deleted and sorted through varargs. sortCustomCards takes ids, and an
     * existing IntArray can be passed with the spread operator, as in sortCustomCards(*ids).
     */
    fun requestCustomCards(): Single<FcCustomCardsLimit>

    fun setCustomCards(vararg cards: FcCustomCard): Completable

    fun deleteCustomCards(vararg ids: Int): Completable

    fun sortCustomCards(vararg ids: Int): Completable

    fun setPageTurningPresetIndex(index: Int): Completable

    fun sendMessageCameraSwitch(isSuccess: Boolean): Completable

    fun sendLuck(luckAmuletInfo: FcLuckAmuletInfo): Completable

    /**
     * The chat question and answer calls share the text, isFinally and maxByteLength parameters
     * with sendTransfer.
     */
    fun sendChatTextAnswer(text: String, isFinally: Boolean, maxByteLength: Int): Completable

    fun sendChatTextQuestion(text: String, isFinally: Boolean, maxByteLength: Int): Completable

    fun sendHijriData(
        dateTriple: Triple<Int, Int, Int>,
        holidayList: List<FcHijriHolidayInfo>
    ): Completable

    fun sendTransfer(
        isTransferResult: Boolean,
        text: String,
        isFinally: Boolean,
        maxByteLength: Int,
    ): Completable

    fun sendPrayerData(prayerTimeList: List<Long>): Completable

    fun getAiChatResultMaxSize(): Int

    fun sendQiblaData(
        gpsPermission: Int,
        plusMinus: Int,
        degrees: Int,
        distance: Int,
    ): Completable

    fun sendInitMltSDKResult(isSuccess: Boolean): Completable

    fun sendTranslatePlayPrepare(keyData: ByteArray): Completable

    /**
     * getLockScreenInfo emits a Pair of a Boolean and password bytes, the same shape as
     * setLockScreen's arguments. setLockGame adds start and end times as Ints and, like
     * setLockScreen, emits a Boolean.
     */
    fun setLockScreen(lock: Boolean, password: ByteArray): Single<Boolean>

    fun getLockScreenInfo(): Single<Pair<Boolean, ByteArray>>

    fun setLockGame(lock: Boolean, password: ByteArray, startTime: Int, endTime: Int): Single<Boolean>

    /**
     * The Observable reports Pair<Int, Int> values over time. requestLaserState returns one value
     * of the same shape on demand.
     */
    fun observerLaserState(): Observable<Pair<Int, Int>>

    fun requestLaserState(): Single<Pair<Int, Int>>

    /** @see FcGpsHotStartProvider */
    fun setGpsHotStartProvider(provider: FcGpsHotStartProvider?)

    /**
     * The force flag is a Boolean. Update state is exposed separately as an Int stream through
     * observerGpsHotStartUpdateState, and clearLocalGpsHotStartTime returns nothing and runs
     * synchronously.
     */
    fun updateGpsHotStart(force: Boolean): Completable

    fun observerGpsHotStartUpdateState(): Observable<Int>

    fun requestGpsHotStartTimeInfo(): Single<FcGpsTimeInfo>

    fun clearLocalGpsHotStartTime()

    fun setGpsEpoUpgradeMode(deviceEpoExpired: Boolean): Completable

    fun setGpsLocationInfo(location: FcGpsLocationInfo): Completable

    fun supportMaxWorldClocks(): Int

    fun sendLoverMessage(): Completable

    fun sendLoverAmulet(amuletId: Int, loveAmuletId: Int): Completable

    fun sendLoverRemindTime(advanceDays: Int, hour: Int, minute: Int): Completable

    fun setGameRankingTrends(trends: List<FcGameRankingTrend>): Completable

    fun requestGamePushInfo(): Single<List<FcGameSpace>>

    fun requestSportPushInfo(): Single<List<FcSportSpace>>

    fun sendMessageToLoverResult(isSuccess: Boolean, isBind: Boolean): Completable

    fun sendWomenHealth(
        lastMonth: List<FcMenstruation>,
        currentMonth: List<FcMenstruation>
    ): Completable

    /**
     * Raw byte payloads flow in both directions: this call sends a ByteArray, and
     * observerAliAgentData emits ByteArrays as they arrive.
     */
    fun setAliAgentData(data: ByteArray): Completable

    fun observerAliAgentData(): Observable<ByteArray>

    /**
     * When the state changes
     * It needs to be notified to the device
     */
    fun setAllowDeviceModifySchedule(allow: Boolean): Completable

    /**
     * Sets the limit for the FcNewSchedule list passed to setNewSchedules, separate from
     * getScheduleMaxSize.
     */
    fun getNewScheduleMaxSize(): Int

    fun requestNewSchedules(): Single<List<FcNewSchedule>>

    fun setNewSchedules(schedules: List<FcNewSchedule>?): Completable

    /**
     * The health analysis, health suggestion and diet calls each pass an Int type with raw bytes.
     * Only the diet call adds a success flag.
     */
    fun sendHealthAnalysis(type: Int, data: ByteArray): Completable

    fun sendHealthSuggestion(type: Int, data: ByteArray): Completable

    fun sendDietSuggestion(type: Int, isSuccess: Boolean, data: ByteArray): Completable

    /**
     * Set and request share FcPowerSaveMode, so a value that was read can be sent back unchanged.
     */
    fun setPowerSaveMode(mode: FcPowerSaveMode): Completable

    fun requestPowerSaveMode(): Single<FcPowerSaveMode>

    fun requestSupportScheduleTypes(): Single<List<Int>>

    /**
     * Supported QR code types come back as Ints. setQrCode takes an Int type together with the
     * string content.
     */
    fun requestSupportQrCodes(): Single<List<Int>>

    fun setQrCode(type: Int, content: String): Completable

    fun setDialComponent(position: Int, components: ByteArray?): Completable

    /**
     * Supported game types arrive as an IntArray, while requestHighestGameRecords takes one Int
     * type per call.
     */
    fun requestSupportGameTypes(): Single<IntArray>

    fun requestHighestGameRecords(type: Int): Single<List<FcGameData>>

    fun setCustomLabels(labels: List<String>?): Completable

    fun deviceReboot(): Completable
    fun deviceReset(): Completable
    fun deviceShutdown(): Completable


    /**
     * Bind user love
     */
    fun bindLover(): Completable

    /**
     * Unbind user love
     */
    fun unbindLover(): Completable

    /**
     * set Love Memorial Day
     */
    fun setLoveMemorialDay(month: Int, day: Int): Completable

    /**
     * there is request  Latest HealthData
     */
    fun requestLatestHealthData(): Single<FcHealthDataResult>

    /**
     * Synchronous support check for the preset calls. getPageTurningPresetInfo emits a Pair of
     * Ints, and setPageTurningPresetIndex above takes an index.
     */
    fun isSupportPageTurningPreset(): Boolean

    fun getPageTurningPresetInfo(): Single<Pair<Int, Int>>

    /**
     * A dial can be deleted by dial number here or by position with deleteDialByPosition. Both
     * take a single Int.
     */
    fun deleteDial(dialNum: Int): Completable

    fun deleteDialByPosition(position: Int): Completable

    /**
     * setChargingLight and requestChargingLight share a Boolean, so the current value can be read
     * and then toggled.
     */
    fun setChargingLight(isChargingLight: Boolean) : Completable

    fun requestChargingLight(): Single<Boolean>

    @Deprecated("In order to be compatible with the old version, it will be deleted in the future, please do not use")
    fun requestLcdShape(): Single<FcLcdShape>

    fun requestAlbumShape(): Single<FcAlbumShape>

    /**
     * Returns supported sport UI types as an IntArray, in the same way requestSupportGameTypes
     * does for games.
     */
    fun requestSupportSportUiTypes(): Single<IntArray>

    fun requestUiInfo(): Single<FcUiInfo>

}

// Stand-in for the glasses/watch vendor SDK's own apps, settings and data sync (SJUniWatch.wmApps,
// .wmSettings, .wmSync), not served. Each is a node of the device, its values JSON (NodeValue):
// 21xx alarms, 22xx camera, 23xx contacts, 24xx time, 25xx dials, 26xx finding, 27xx music,
// 28xx notifications, 29xx phone, 2Axx weather, 31xx settings, 6x00 health data.
package com.dornerex.sdk

import app.constants.CommandBuilder
import com.base.sdk.entity.apps.WmAlarm
import com.base.sdk.entity.apps.WmContact
import com.base.sdk.entity.apps.WmDial
import com.base.sdk.entity.apps.WmFind
import com.base.sdk.entity.apps.WmMusicControlType
import com.base.sdk.entity.apps.WmMusicInfo
import com.base.sdk.entity.apps.WmNotification
import com.base.sdk.entity.apps.WmNotificationSetting
import com.base.sdk.entity.apps.WmWeather
import com.base.sdk.entity.data.WmActivityDurationData
import com.base.sdk.entity.data.WmCaloriesData
import com.base.sdk.entity.data.WmDistanceData
import com.base.sdk.entity.data.WmOxygenData
import com.base.sdk.entity.data.WmRealtimeRateData
import com.base.sdk.entity.data.WmSleepData
import com.base.sdk.entity.data.WmSportSummaryData
import com.base.sdk.entity.data.WmStepData
import com.base.sdk.entity.data.WmSyncData
import com.base.sdk.entity.settings.WmDateTime
import com.base.sdk.entity.settings.WmEmergencyCall
import com.base.sdk.entity.settings.WmHeartRateAlerts
import com.base.sdk.entity.settings.WmSedentaryReminder
import com.base.sdk.entity.settings.WmSportGoal
import com.base.sdk.entity.settings.WmUnitInfo
import com.base.sdk.entity.settings.WmUserInfo
import com.base.sdk.entity.settings.WmWristRaise
import com.base.sdk.port.app.AbAppPhone
import com.base.sdk.port.app.WMCameraFlashMode
import com.base.sdk.port.app.WMCameraPosition
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

private inline fun <reified T> typeOf() = object : TypeToken<T>() {}.type

private inline fun <reified T> SJUniWatch.pushes(urn: String): Observable<T> =
    observeNode(urn).map { it.value<T>(typeOf<T>()) }

class AppAlarm(watch: SJUniWatch) {
    private val alarms = NodeValue<List<WmAlarm>>(watch, "2100", typeOf<List<WmAlarm>>())
    val getAlarmList: Single<List<WmAlarm>> get() = alarms.get()
    val observeAlarmList: Observable<List<WmAlarm>> get() = alarms.observeChange()
    fun updateAlarmList(list: List<WmAlarm>): Single<Boolean> = alarms.set(list)
}

class AppCamera(private val watch: SJUniWatch) {
    fun openCloseCamera(open: Boolean): Single<Boolean> = watch.execute("2200", json(open))
    fun cameraBackSwitch(position: WMCameraPosition): Single<Boolean> = watch.execute("2201", json(position))
    fun cameraFlashSwitch(mode: WMCameraFlashMode): Single<Boolean> = watch.execute("2202", json(mode))
    val observeCameraOpenState: Observable<Boolean> get() = watch.pushes("2210")
    val observeCameraTakePhoto: Observable<Any> get() = watch.observeNode("2211").map { it }
    val observeCameraFrontBack: Observable<WMCameraPosition> get() = watch.pushes("2212")
    val observeCameraFlash: Observable<WMCameraFlashMode> get() = watch.pushes("2213")
}

class AppContact(private val watch: SJUniWatch) {
    private val contacts = NodeValue<List<WmContact>>(watch, "2300", typeOf<List<WmContact>>())
    private val emergency = NodeValue<WmEmergencyCall>(watch, "2302", WmEmergencyCall::class.java)
    val getContactList: Single<List<WmContact>> get() = contacts.get()
    val observableContactList: Observable<List<WmContact>> get() = contacts.observeChange()
    val observableContactDelete: Observable<Any> get() = watch.observeNode("2301").map { it }
    fun updateContactList(list: List<WmContact>): Single<Boolean> = contacts.set(list)
    /** The emergency contacts now, then as the device changes them. */
    fun observableEmergencyContacts(): Observable<WmEmergencyCall> =
        emergency.get().toObservable().concatWith(emergency.observeChange())
    fun updateEmergencyContact(call: WmEmergencyCall): Single<Boolean> = emergency.set(call)
}

class AppDateTime(private val watch: SJUniWatch) {
    fun setDateTime(time: WmDateTime): Single<Boolean> = watch.write(urn("2400"), json(time))
}

class AppDial(private val watch: SJUniWatch) {
    val dialList: Observable<List<WmDial>>
        get() = NodeValue<List<WmDial>>(watch, "2500", typeOf<List<WmDial>>()).get().toObservable()
    /** The dial the device shows when it changes. */
    fun observerCurrentDial(): Observable<WmDial> = watch.pushes("2501")
    val currentDial: Observable<WmDial> get() = observerCurrentDial().take(1)
    fun setDial(dial: WmDial): Single<Boolean> = watch.execute("2502", json(dial))
    fun deleteDial(dial: WmDial): Single<Boolean> = watch.execute("2503", json(dial))

    /** The cover picture inside a dial file: its first JPEG, or null. */
    fun parseDialThumpJpg(path: String): ByteArray? {
        val bytes = File(path).takeIf { it.isFile }?.readBytes() ?: return null
        val start = (0 until bytes.size - 1).firstOrNull { bytes[it] == 0xff.toByte() && bytes[it + 1] == 0xd8.toByte() }
            ?: return null
        val end = (start + 2 until bytes.size - 1).firstOrNull { bytes[it] == 0xff.toByte() && bytes[it + 1] == 0xd9.toByte() }
            ?: return null
        return bytes.copyOfRange(start, end + 2)
    }
}

class AppFind(private val watch: SJUniWatch) {
    fun findWatch(find: WmFind): Single<Boolean> = watch.execute("2600", json(find))
    fun stopFindWatch(): Single<Boolean> = watch.execute("2601")
    fun stopFindMobile(): Single<Boolean> = watch.execute("2602")
    val observeFindMobile: Observable<WmFind> get() = watch.pushes("2610")
    val observeStopFindMobile: Observable<Any> get() = watch.observeNode("2611").map { it }
    val observeStopFindWatch: Observable<Any> get() = watch.observeNode("2612").map { it }
}

class AppMusicControl(private val watch: SJUniWatch) {
    val observableMusicControl: Observable<WmMusicControlType> get() = watch.pushes("2700")
    fun syncMusicInfo(info: WmMusicInfo): Observable<Boolean> = watch.write(urn("2701"), json(info)).toObservable()
}

class AppNotification(private val watch: SJUniWatch) {
    private val setting = NodeValue<WmNotificationSetting>(watch, "2800", WmNotificationSetting::class.java)
    val notificationSetting: Single<WmNotificationSetting> get() = setting.get()
    fun sendNotificationSetting(value: WmNotificationSetting): Single<Boolean> = setting.set(value)
    fun sendNotification(wmNotification: WmNotification): Single<Boolean> = watch.execute("2801", json(wmNotification))
}

class AppPhone(private val watch: SJUniWatch) {
    /** The device hung up a call. */
    val observePhoneHangUp: Observable<Int> get() = watch.pushes("2900")
    /** Answers or ends the call on the device; what it answers is only logged. */
    fun sendPhoneCallAction(action: AbAppPhone.PhoneAction) {
        watch.execute("2901", json(action)).subscribe({}, { e -> watch.wmLog.logW("AppPhone", "$e") })
    }
}

class AppWeather(private val watch: SJUniWatch) {
    private class Push(val weather: WmWeather, val unit: WmUnitInfo.TemperatureUnit)
    fun pushTodayWeather(weather: WmWeather, unit: WmUnitInfo.TemperatureUnit): Single<Boolean> =
        watch.write(urn("2A00"), json(Push(weather, unit)))
    fun pushSevenDaysWeather(weather: WmWeather, unit: WmUnitInfo.TemperatureUnit): Single<Boolean> =
        watch.write(urn("2A01"), json(Push(weather, unit)))
}

class WmSettings(watch: SJUniWatch) {
    val settingUnitInfo = NodeValue<WmUnitInfo>(watch, "3100", WmUnitInfo::class.java)
    val settingWistRaise = NodeValue<WmWristRaise>(watch, "3101", WmWristRaise::class.java)
    val settingSedentaryReminder = NodeValue<WmSedentaryReminder>(watch, "3102", WmSedentaryReminder::class.java)
    val settingDrinkWater = NodeValue<WmSedentaryReminder>(watch, "3103", WmSedentaryReminder::class.java)
    val settingHeartRate = NodeValue<WmHeartRateAlerts>(watch, "3104", WmHeartRateAlerts::class.java)
    val settingSportGoal = NodeValue<WmSportGoal>(watch, "3105", WmSportGoal::class.java)
    val settingUserInfo = NodeValue<WmUserInfo>(watch, "3106", WmUserInfo::class.java)
}

/** One kind of health data, asked for with CommandBuilder.buildHealthPackage from a time on. */
class SyncData<T>(private val watch: SJUniWatch, private val tag: String, private val kind: Char,
                  private val type: java.lang.reflect.Type) {
    fun syncData(startTimeMillis: Long): Observable<WmSyncData<T>> = Single.defer {
        watch.read(CommandBuilder.buildHealthPackage(tag, startTimeMillis, System.currentTimeMillis(),
            kind.code.toByte(), sjUniWatch = watch))
    }.map { WmSyncData(it.value<List<T>>(type)) }.toObservable()
}

class WmSync(watch: SJUniWatch) {
    val syncStepData = SyncData<WmStepData>(watch, "step", '1', typeOf<List<WmStepData>>())
    val syncDistanceData = SyncData<WmDistanceData>(watch, "distance", '2', typeOf<List<WmDistanceData>>())
    val syncCaloriesData = SyncData<WmCaloriesData>(watch, "calories", '3', typeOf<List<WmCaloriesData>>())
    val syncActivityDurationData = SyncData<WmActivityDurationData>(watch, "activity", '4', typeOf<List<WmActivityDurationData>>())
    val syncRealtimeRateData = SyncData<WmRealtimeRateData>(watch, "rate", '5', typeOf<List<WmRealtimeRateData>>())
    val syncOxygenData = SyncData<WmOxygenData>(watch, "oxygen", '6', typeOf<List<WmOxygenData>>())
    val syncSleepData = SyncData<WmSleepData>(watch, "sleep", '7', typeOf<List<WmSleepData>>())
    val syncSportSummaryData = SyncData<WmSportSummaryData>(watch, "sport", '8', typeOf<List<WmSportSummaryData>>())
}

package com.pritezo.wearkit.core

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.b2b.B2b
import com.pritezo.wearkit.apis.ability.base.WKAlarmAbility
import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.ability.base.WKContactsAbility
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.apis.ability.base.WKMediaAbility
import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.ability.base.WKRemindAbility
import com.pritezo.wearkit.apis.ability.base.WKTimeAbility
import com.pritezo.wearkit.apis.ability.base.WKWeatherAbility
import com.pritezo.wearkit.apis.ability.config.WKDndAbility
import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.ability.config.WKRaiseWakeupAbility
import com.pritezo.wearkit.apis.ability.config.WKUnitAbility
import com.pritezo.wearkit.apis.ability.config.WKWomenHealthAbility
import com.pritezo.wearkit.apis.ability.data.WKActivityAbility
import com.pritezo.wearkit.apis.ability.data.WKBloodOxygenAbility
import com.pritezo.wearkit.apis.ability.data.WKBloodPressureAbility
import com.pritezo.wearkit.apis.ability.data.WKHeartRateAbility
import com.pritezo.wearkit.apis.ability.data.WKPressureAbility
import com.pritezo.wearkit.apis.ability.data.WKSleepAbility
import com.pritezo.wearkit.apis.ability.data.WKSportAbility
import com.pritezo.wearkit.apis.ability.data.WKTemperatureAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.ability.file.WKAlbumAbility
import com.pritezo.wearkit.apis.ability.file.WKEBookAbility
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.ability.file.WKGameUIAbility
import com.pritezo.wearkit.apis.ability.file.WKLocationMapAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.file.WKSportUIAbility
import com.pritezo.wearkit.apis.ability.special.WKAIAbility
import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility
import com.pritezo.wearkit.apis.ability.special.WKLockAbility
import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility
import com.pritezo.wearkit.apis.ability.special.WKPaymentCodeAbility
import com.pritezo.wearkit.apis.ability.special.WKScheduleAbility
import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.core.ability.base.ContactsAbilityImpl
import com.pritezo.wearkit.core.ability.base.FinderAbilityImpl
import com.pritezo.wearkit.core.ability.base.MediaAbilityProxy
import com.pritezo.wearkit.core.ability.base.NotificationAbilityProxy
import com.pritezo.wearkit.core.ability.base.RemindAbilityProxy
import com.pritezo.wearkit.core.ability.base.WeatherAbilityProxy
import com.pritezo.wearkit.core.ability.base.BaseAbilityProxy
import com.pritezo.wearkit.core.ability.base.AlarmAbilityImpl
import com.pritezo.wearkit.core.ability.base.CameraAbilityProxy
import com.pritezo.wearkit.core.ability.config.DndAbilityProxy
import com.pritezo.wearkit.core.ability.config.FunctionAbilityImpl
import com.pritezo.wearkit.core.ability.config.RaiseWakeupAbilityProxy
import com.pritezo.wearkit.core.ability.config.UnitAbilityProxy
import com.pritezo.wearkit.core.ability.config.WomenHealthAbilityProxy
import com.pritezo.wearkit.core.ability.data.ActivityAbilityProxy
import com.pritezo.wearkit.core.ability.data.BloodOxygenAbilityImpl
import com.pritezo.wearkit.core.ability.data.BloodPressureAbilityProxy
import com.pritezo.wearkit.core.ability.data.HeartRateAbilityProxy
import com.pritezo.wearkit.core.ability.data.PressureAbilityImpl
import com.pritezo.wearkit.core.ability.data.SleepAbilityProxy
import com.pritezo.wearkit.core.ability.data.SportAbilityProxy
import com.pritezo.wearkit.core.ability.data.TemperatureAbilityProxy
import com.pritezo.wearkit.core.ability.dial.DialAbilityImpl
import com.pritezo.wearkit.core.ability.dial.DialStyleAbilityProxy
import com.pritezo.wearkit.core.ability.file.AlbumAbilityImpl
import com.pritezo.wearkit.core.ability.file.EBookAbilityImpl
import com.pritezo.wearkit.core.ability.file.FileAbilityProxy
import com.pritezo.wearkit.core.ability.file.GameUIAbilityProxy
import com.pritezo.wearkit.core.ability.file.LocationMapAbilityProxy
import com.pritezo.wearkit.core.ability.file.LogAbilityProxy
import com.pritezo.wearkit.core.ability.file.MusicAbilityProxy
import com.pritezo.wearkit.core.ability.file.OtaAbilityProxy
import com.pritezo.wearkit.core.ability.file.SportUiAbilityProxy
import com.pritezo.wearkit.core.ability.special.AiAbilityProxy
import com.pritezo.wearkit.core.ability.special.BusinessCardAbilityProxy
import com.pritezo.wearkit.core.ability.special.LockAbilityProxy
import com.pritezo.wearkit.core.ability.special.MuslimAbilityProxy
import com.pritezo.wearkit.core.ability.special.PaymentCodeAbilityProxy
import com.pritezo.wearkit.core.ability.special.ScheduleAbilityProxy
import com.pritezo.wearkit.core.ability.special.WorldClockAbilityProxy
import com.pritezo.wearkit.core.ability.speech.SpeechAiAbilityProxy
import com.pritezo.wearkit.core.ability.b2b.B2bAbilityHub

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Presents several per-device-type kits as one WKWearKit. proxySubject holds the kit in use, and
 * each ability below is constructed with this instance.
 */
internal class ProxyWearKit(
    private val application: Application,
    builders: List<WKWearKit.Builder>,
    private val dataShareManager: Lazy<DataShareManager>,
    private val bluetoothHelper: BluetoothHelper,
) : WKWearKit {

    private val kitMap = HashMap<WKDeviceType, WKWearKit>(builders.size)
    private val proxySubject: BehaviorSubject<WKWearKit>

    init {
        var firstKit: WKWearKit? = null
        for (builder in builders) {
            val kit = builder.build(dataShareManager, bluetoothHelper)
            kitMap[builder.getDeviceType()] = kit
            if (firstKit == null) {
                firstKit = kit
            }
        }
        // builders must not be empty: with none, firstKit stays null and the !! throws. The first
        // builder's kit becomes the initial proxy kit, and a later builder with the same device
        // type replaces the earlier kitMap entry.
        proxySubject = BehaviorSubject.createDefault<WKWearKit>(firstKit!!)
    }

    val kits: Collection<WKWearKit>
        get() {
            // Returns a live view of kitMap's values, not a copy. Iteration order is unspecified.
            return kitMap.values
        }

    fun getKit(type: WKDeviceType): WKWearKit {
        // Throws for a type that had no builder. switchKit calls this before any cleanup, so an
        // unknown type leaves the current kit untouched.
        return kitMap[type] ?: throw IllegalArgumentException("No WearKit match $type")
    }

    override fun getRawSDK(): Any {
        // value is never null here: the subject starts with a default and is only ever fed through
        // onNext.
        return proxySubject.value!!.getRawSDK()
    }

    override fun observeRawSDK(): Observable<Any> {
        // BehaviorSubject replays the current kit, so a new subscriber gets the current raw SDK at
        // once and again after each switch to a different kit.
        return proxySubject.map { it.getRawSDK() }
    }

    fun switchKit(type: WKDeviceType): WKWearKit {
        // Locks on this, so two concurrent switches cannot interleave one kit's cleanup with
        // another kit's emission.
        synchronized(this@ProxyWearKit) {
            val oldProxyKit = getProxyKit()
            val newProxyKit = getKit(type)
            // Compares with equals. Switching to the kit already in use skips cleanup and emits
            // nothing to observers.
            if (oldProxyKit != newProxyKit) {
                //(1) 清理老Kit旧状态
                //Close and stop old connector
                speechAiAbility.player.stop()
                // Cleanup runs while proxySubject still holds the old kit. The speech player is
                // stopped, then the old kit's active speech session, if any, is released, then its
                // connector is closed. Only after that is the new kit emitted, so observers never
                // receive the new kit before the old connector is closed.
                val speechAiSession = oldProxyKit.getSpeechAiAbility().session.activeSession()
                speechAiSession?.release(WKSpeechSession.Reason.UNKNOWN)
                oldProxyKit.getConnector().close()

                //(2) 切换Kit
                proxySubject.onNext(newProxyKit)
                return newProxyKit
            }
            //Do nothing if kit not changes.
            return newProxyKit
        }
    }

    fun observeProxyKit(): Observable<WKWearKit> {
        return proxySubject
    }

    override fun getProxyKit(): WKWearKit {
        // Non-null for the same reason as in getRawSDK.
        return proxySubject.value!!
    }

    /**
     * Reading value creates the DataShareManager on the first call.
     */
    override fun getDataSharer(): DataShareManager = dataShareManager.value

    override fun getApplication(): Application = application

    /**
     * Initializers run in textual order, so this and every ability below are constructed after
     * init has assigned proxySubject. Moving them above init would hand out this while
     * proxySubject is still unassigned.
     */
    private val scanner: WKScanner = ActivationCallback(this)

    private val connector: WKConnector = ProxyConnector(this)

    private val systemAbility: BaseAbilityProxy = BaseAbilityProxy(this)

    private val alarmAbility = AlarmAbilityImpl(this)

    private val contactsAbility = ContactsAbilityImpl(this)

    private val cameraAbility = CameraAbilityProxy(this)

    private val finderAbility = FinderAbilityImpl(this)

    private val weatherAbility = WeatherAbilityProxy(this)

    private val notificationAbility = NotificationAbilityProxy(this)

    private val mediaAbility = MediaAbilityProxy(this)

    private val remindAbility = RemindAbilityProxy(this)

    private val functionAbility = FunctionAbilityImpl(this)

    private val unitAbility = UnitAbilityProxy(this)

    private val dndAbility = DndAbilityProxy(this)

    private val raiseWakeupAbility = RaiseWakeupAbilityProxy(this)

    private val womenHealthAbility = WomenHealthAbilityProxy(this)

    private val musicAbility = MusicAbilityProxy(this)

    private val eBookAbility = EBookAbilityImpl(this)

    private val albumAbility = AlbumAbilityImpl(this)

    private val otaAbility = OtaAbilityProxy(this)

    private val sportUIAbility = SportUiAbilityProxy(this)

    private val gameUIAbility = GameUIAbilityProxy(this)

    private val logAbility = LogAbilityProxy(this)

    private val locationMapController = LocationMapAbilityProxy(this)

    /**
     * Same instance as locationMapController; release() reaches it through that name.
     */
    private val locationMapAbility = locationMapController

    private val fileAbility = FileAbilityProxy(this)

    private val dialAbility = DialAbilityImpl(this)

    private val dialStyleAbility = DialStyleAbilityProxy(this)

    private val activityAbility = ActivityAbilityProxy(this)

    private val heartRateAbility = HeartRateAbilityProxy(this)

    private val bloodOxygenAbility = BloodOxygenAbilityImpl(this)

    private val pressureAbility = PressureAbilityImpl(this)

    private val bloodPressureAbility = BloodPressureAbilityProxy(this)

    private val temperatureAbility = TemperatureAbilityProxy(this)

    private val sportAbility = SportAbilityProxy(this)

    private val sleepAbility = SleepAbilityProxy(this)

    private val businessCardAbility = BusinessCardAbilityProxy(this)

    private val paymentCodeAbility = PaymentCodeAbilityProxy(this)

    private val aiAbility = AiAbilityProxy(this)

    private val speechAiAbility = SpeechAiAbilityProxy(this)

    private val muslimAbility = MuslimAbilityProxy(this)

    private val worldClockAbility = WorldClockAbilityProxy(this)

    private val scheduleAbility = ScheduleAbilityProxy(this)

    private val lockAbility = LockAbilityProxy(this)

    private val b2bAbility = B2bAbilityHub(this)

    override fun getScanner(): WKScanner = scanner

    override fun getConnector(): WKConnector = connector

    /**
     * One BaseAbilityProxy instance serves battery, device, language and time.
     */
    override fun getBatteryAbility(): WKBatteryAbility = systemAbility

    override fun getDeviceAbility(): WKDeviceAbility = systemAbility

    override fun getLanguageAbility(): WKLanguageAbility = systemAbility

    override fun getTimeAbility(): WKTimeAbility = systemAbility

    override fun getAlarmAbility(): WKAlarmAbility = alarmAbility

    override fun getContactsAbility(): WKContactsAbility = contactsAbility

    override fun getCameraAbility(): WKCameraAbility = cameraAbility

    override fun getFinderAbility(): WKFinderAbility = finderAbility

    override fun getWeatherAbility(): WKWeatherAbility = weatherAbility

    override fun getNotificationAbility(): WKNotificationAbility = notificationAbility

    override fun getMediaAbility(): WKMediaAbility = mediaAbility

    override fun getRemindAbility(): WKRemindAbility = remindAbility

    override fun getFunctionAbility(): WKFunctionAbility = functionAbility

    override fun getUnitAbility(): WKUnitAbility = unitAbility

    override fun getDndAbility(): WKDndAbility = dndAbility

    override fun getRaiseWakeupAbility(): WKRaiseWakeupAbility = raiseWakeupAbility

    override fun getWomenHealthAbility(): WKWomenHealthAbility = womenHealthAbility

    override fun getMusicAbility(): WKMusicAbility = musicAbility

    override fun getEBookAbility(): WKEBookAbility = eBookAbility

    override fun getAlbumAbility(): WKAlbumAbility = albumAbility

    override fun getOtaAbility(): WKOtaAbility = otaAbility

    override fun getSportUIAbility(): WKSportUIAbility = sportUIAbility

    override fun getGameUIAbility(): WKGameUIAbility = gameUIAbility

    override fun getLogAbility(): WKLogAbility = logAbility

    override fun getLocationMapAbility(): WKLocationMapAbility = locationMapAbility

    override fun getFileAbility(): WKFileAbility = fileAbility

    override fun getDialAbility(): WKDialAbility = dialAbility

    override fun getDialStyleAbility(): WKDialStyleAbility = dialStyleAbility

    override fun getActivityAbility(): WKActivityAbility = activityAbility

    override fun getHeartRateAbility(): WKHeartRateAbility = heartRateAbility

    override fun getBloodOxygenAbility(): WKBloodOxygenAbility = bloodOxygenAbility

    override fun getPressureAbility(): WKPressureAbility = pressureAbility

    override fun getBloodPressureAbility(): WKBloodPressureAbility = bloodPressureAbility

    override fun getTemperatureAbility(): WKTemperatureAbility = temperatureAbility

    override fun getSportAbility(): WKSportAbility = sportAbility

    override fun getSleepAbility(): WKSleepAbility = sleepAbility

    override fun getBusinessCardAbility(): WKBusinessCardAbility = businessCardAbility

    override fun getPaymentCodeAbility(): WKPaymentCodeAbility = paymentCodeAbility

    override fun getAiAbility(): WKAIAbility = aiAbility

    override fun getSpeechAiAbility(): WKSpeechAiAbility = speechAiAbility

    override fun getMuslimAbility(): WKMuslimAbility = muslimAbility

    override fun getWorldClockAbility(): WKWorldClockAbility = worldClockAbility

    override fun getScheduleAbility(): WKScheduleAbility = scheduleAbility

    override fun getLockAbility(): WKLockAbility = lockAbility

    override fun getB2b(): B2b = b2bAbility

    override fun getBluetoothAdapter(): BluetoothAdapter? = bluetoothHelper.bluetoothAdapter

    override fun getBluetoothManager(): BluetoothManager? = bluetoothHelper.bluetoothManager

    override fun isAdapterEnabled() = bluetoothHelper.isAdapterEnabled

    override fun observeAdapterEnabled(distinct: Boolean) =
        bluetoothHelper.observeAdapterEnabled(distinct)

    override fun release() {
        // Releases the location map controller, then the shared Bluetooth helper, then every kit,
        // including kits not currently in use. proxySubject is not completed, so subscribers of
        // observeProxyKit stay subscribed.
        locationMapController.release()
        bluetoothHelper.release()
        for (kit in kitMap.values) {
            kit.release()
        }
    }

    override fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
        // LinkedHashSet drops classes reported by more than one kit. Its order follows kitMap
        // iteration, which HashMap leaves unspecified.
        val set = LinkedHashSet<Class<out Throwable>>()
        for (kit in kitMap.values) {
            set.addAll(kit.rxJavaPluginsIgnoreExceptions())
        }
        return set
    }
}

/*
 * Presents several device-specific WKWearKit instances, keyed by device type, as one WKWearKit
 * whose current target can be swapped at runtime. The constructor builds one kit per builder and
 * makes the first built kit the active one, held in a BehaviorSubject. switchKit clears the old
 * kit's speech session and closes its connector before it publishes the new kit, so observers of
 * that subject see each switch after the old kit has been wound down. The scanner, connector and
 * every ability object are built with this proxy as their only constructor argument. Bluetooth
 * queries go to the shared helper, while release and the ignored-exception set fan out to every
 * kit in the map.
 */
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
 * The order of builders matters, because the first one decides which kit is active at start. The
 * same unevaluated Lazy and the same BluetoothHelper are handed to every builder, so all kits
 * share them.
 */
internal class ProxyWearKit(
    override val application: Application,
    builders: List<WKWearKit.Builder>,
    private val dataShareManager: Lazy<DataShareManager>,
    private val bluetoothHelper: BluetoothHelper,
) : WKWearKit {

    /**
     * Sized to the builder count. A later builder with the same deviceType replaces the earlier
     * kit in this map.
     */
    private val kitMap = HashMap<WKDeviceType, WKWearKit>(builders.size)
    /**
     * Holds the active kit. A BehaviorSubject replays its latest value to each new subscriber, and
     * value reads it synchronously; the getters below depend on both of these.
     */
    internal val proxySubject: BehaviorSubject<WKWearKit>

    init {
        // Tracks the first kit built, so the active kit at start follows builder order rather than
        // HashMap iteration order.
        var firstKit: WKWearKit? = null
        for (builder in builders) {
            val kit = builder.build(dataShareManager, bluetoothHelper)
            kitMap[builder.deviceType] = kit
            if (firstKit == null) {
                firstKit = kit
            }
        }
        // An empty builders list leaves firstKit null, so the !! throws NullPointerException and
        // the proxy cannot be built without at least one builder.
        proxySubject = BehaviorSubject.createDefault<WKWearKit>(firstKit!!)
    }

    /**
     * HashMap.values is a live view rather than a copy, and its iteration order is not the builder
     * order.
     */
    val kits: Collection<WKWearKit>
        get() {
            return kitMap.values
        }

    /**
     * Only types that had a builder resolve; any other type throws. switchKit relies on this, so
     * an unknown type fails before any cleanup happens.
     */
    fun getKit(type: WKDeviceType): WKWearKit {
        return kitMap[type] ?: throw IllegalArgumentException("No WearKit match $type")
    }

    /**
     * Always reads the active kit. The subject is created with a non-null default and only ever
     * receives results of getKit, which are non-null, so value!! cannot fail here. A kit's own
     * rawSDK may still be null.
     */
    override val rawSDK: Any?
        get() = proxySubject.value!!.rawSDK

    /**
     * Emits the current kit's rawSDK on subscribe and again after each switch. If a kit's rawSDK
     * is null, the !! throws inside map, which RxJava turns into onError and ends the stream.
     */
    override fun observeRawSDK(): Observable<Any> {
        return proxySubject.map { it.rawSDK!! }
    }

    /**
     * Locks on this instance, so concurrent switches run one at a time and cannot interleave
     * cleanup of the same old kit. Kits are compared with equals through !=. Asking for the active
     * type returns it with no side effects.
     */
    fun switchKit(type: WKDeviceType): WKWearKit {
        synchronized(this@ProxyWearKit) {
            val oldProxyKit = proxyKit
            val newProxyKit = getKit(type)
            if (oldProxyKit != newProxyKit) {
                //(1) 清理老Kit旧状态
                //Close and stop old connector
                speechAiAbility.player.stop()
                // activeSession() may return null, and release is called only when a session
                // exists.
                val speechAiSession = oldProxyKit.speechAiAbility.session.activeSession()
                speechAiSession?.release(WKSpeechSession.Reason.UNKNOWN)
                // The old connector is closed before the new kit is published. Subscribers that
                // react to the switch therefore never see both kits active through this proxy.
                oldProxyKit.connector.close()

                //(2) 切换Kit
                proxySubject.onNext(newProxyKit)
                return newProxyKit
            }
            //Do nothing if kit not changes.
            return newProxyKit
        }
    }

    /**
     * Returns the subject itself, typed as Observable. A subscriber first receives the current kit
     * and then each newly switched kit.
     */
    fun observeProxyKit(): Observable<WKWearKit> {
        return proxySubject
    }

    // Non-null for the same reason as in rawSDK.
    override val proxyKit: WKWearKit
        get() = proxySubject.value!!

    /**
     * The first access forces the Lazy. It returns the same instance that was given to every
     * builder.
     */
    override val dataSharer: DataShareManager
        get() = dataShareManager.value


    /**
     * Property initializers run after the init block, so proxySubject is already set when this and
     * the ability objects below receive this proxy.
     */
    override val scanner: WKScanner = ActivationCallback(this)

    override val connector: WKConnector = ProxyConnector(this)

    /**
     * One object backs the battery, device, language and time getters further down.
     */
    private val systemAbility: BaseAbilityProxy = BaseAbilityProxy(this)

    override val alarmAbility: WKAlarmAbility = AlarmAbilityImpl(this)

    override val contactsAbility: WKContactsAbility = ContactsAbilityImpl(this)

    override val cameraAbility: WKCameraAbility = CameraAbilityProxy(this)

    override val finderAbility: WKFinderAbility = FinderAbilityImpl(this)

    override val weatherAbility: WKWeatherAbility = WeatherAbilityProxy(this)

    override val notificationAbility: WKNotificationAbility = NotificationAbilityProxy(this)

    override val mediaAbility: WKMediaAbility = MediaAbilityProxy(this)

    override val remindAbility: WKRemindAbility = RemindAbilityProxy(this)

    override val functionAbility: WKFunctionAbility = FunctionAbilityImpl(this)

    override val unitAbility: WKUnitAbility = UnitAbilityProxy(this)

    override val dndAbility: WKDndAbility = DndAbilityProxy(this)

    override val raiseWakeupAbility: WKRaiseWakeupAbility = RaiseWakeupAbilityProxy(this)

    override val womenHealthAbility: WKWomenHealthAbility = WomenHealthAbilityProxy(this)

    override val musicAbility: WKMusicAbility = MusicAbilityProxy(this)

    override val eBookAbility: WKEBookAbility = EBookAbilityImpl(this)

    override val albumAbility: WKAlbumAbility = AlbumAbilityImpl(this)

    override val otaAbility: WKOtaAbility = OtaAbilityProxy(this)

    override val sportUIAbility: WKSportUIAbility = SportUiAbilityProxy(this)

    override val gameUIAbility: WKGameUIAbility = GameUIAbilityProxy(this)

    override val logAbility: WKLogAbility = LogAbilityProxy(this)

    /**
     * Kept under its concrete type so release() can call its release method; locationMapAbility
     * exposes the same object through the interface.
     */
    private val locationMapController = LocationMapAbilityProxy(this)

    override val locationMapAbility: WKLocationMapAbility = locationMapController

    override val fileAbility: WKFileAbility = FileAbilityProxy(this)

    override val dialAbility: WKDialAbility = DialAbilityImpl(this)

    override val dialStyleAbility: WKDialStyleAbility = DialStyleAbilityProxy(this)

    override val activityAbility: WKActivityAbility = ActivityAbilityProxy(this)

    override val heartRateAbility: WKHeartRateAbility = HeartRateAbilityProxy(this)

    override val bloodOxygenAbility: WKBloodOxygenAbility = BloodOxygenAbilityImpl(this)

    override val pressureAbility: WKPressureAbility = PressureAbilityImpl(this)

    override val bloodPressureAbility: WKBloodPressureAbility = BloodPressureAbilityProxy(this)

    override val temperatureAbility: WKTemperatureAbility = TemperatureAbilityProxy(this)

    override val sportAbility: WKSportAbility = SportAbilityProxy(this)

    override val sleepAbility: WKSleepAbility = SleepAbilityProxy(this)

    override val businessCardAbility: WKBusinessCardAbility = BusinessCardAbilityProxy(this)

    override val paymentCodeAbility: WKPaymentCodeAbility = PaymentCodeAbilityProxy(this)

    override val aiAbility: WKAIAbility = AiAbilityProxy(this)

    override val speechAiAbility: WKSpeechAiAbility = SpeechAiAbilityProxy(this)

    override val muslimAbility: WKMuslimAbility = MuslimAbilityProxy(this)

    override val worldClockAbility: WKWorldClockAbility = WorldClockAbilityProxy(this)

    override val scheduleAbility: WKScheduleAbility = ScheduleAbilityProxy(this)

    override val lockAbility: WKLockAbility = LockAbilityProxy(this)

    /**
     * Held privately and exposed only through the b2b getter.
     */
    private val b2bAbility = B2bAbilityHub(this)


    /**
     * These four getters return the same systemAbility instance on every call.
     */
    override val batteryAbility: WKBatteryAbility get() = systemAbility

    override val deviceAbility: WKDeviceAbility get() = systemAbility

    override val languageAbility: WKLanguageAbility get() = systemAbility

    override val timeAbility: WKTimeAbility get() = systemAbility

    override val b2b: B2b get() = b2bAbility

    /**
     * Each Bluetooth getter asks the helper at the time of the call and stores nothing, so the
     * result can change, or be null, between calls.
     */
    override val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothHelper.bluetoothAdapter

    override val bluetoothManager: BluetoothManager?
        get() = bluetoothHelper.bluetoothManager

    override val isAdapterEnabled: Boolean
        get() = bluetoothHelper.isAdapterEnabled

    /**
     * The replay flag is passed unchanged to the helper.
     */
    override fun observeAdapterEnabled(replay: Boolean): Observable<Boolean> =
        bluetoothHelper.observeAdapterEnabled(replay)

    /**
     * Releases the location map controller first, then the shared Bluetooth helper, then each kit
     * currently in kitMap.
     */
    override fun release() {
        locationMapController.release()
        bluetoothHelper.release()
        for (kit in kitMap.values) {
            kit.release()
        }
    }

    /**
     * Unites the sets of all kits. The LinkedHashSet collapses duplicate exception classes, and
     * its order follows kitMap's iteration order.
     */
    override fun rxJavaPluginsIgnoreExceptions(): Set<Class<out Throwable>> {
        val set = LinkedHashSet<Class<out Throwable>>()
        for (kit in kitMap.values) {
            set.addAll(kit.rxJavaPluginsIgnoreExceptions())
        }
        return set
    }
}

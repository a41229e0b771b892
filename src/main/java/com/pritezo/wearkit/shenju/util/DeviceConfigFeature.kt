/*
 * Keeps a phone-side copy of a watch's settings (device info, units, function flags, wrist raise,
 * telephony, activity goal, heart rate alerts), loads it from the watch SDK and local storage, and
 * writes edits back to the watch. Each setting has a default field, and most editable ones also
 * have a cache field that holds a value while its save is running; the public getters return the
 * cache if there is one, otherwise the default. Setters change the field first and then push a
 * change code onto one shared subject, and only when the value really differs. Observe methods
 * filter that subject by code and read the field at delivery time. syncDevice runs the refresh
 * steps in a fixed order, and two subscriptions to the SDK's change streams start on construction
 * and are released by dispose.
 */
package com.pritezo.wearkit.shenju.util

import com.base.sdk.entity.apps.WmNotificationSetting
import com.base.sdk.entity.settings.WmDeviceInfo
import com.base.sdk.entity.settings.WmHeartRateAlerts
import com.base.sdk.entity.settings.WmSportGoal
import com.base.sdk.entity.settings.WmUnitInfo
import com.base.sdk.entity.settings.WmWristRaise
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.config.WKActivityGoalConfig
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import com.pritezo.wearkit.apis.model.config.toBuilder
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber

/**
 * rawSDK serves every watch read and write, connector supplies the current device when a saved
 * function config is stored, and storage keeps function configs by device.
 */
@Suppress("MemberVisibilityCanPrivate", "unused")
class DeviceConfigFeature(
    private val rawSDK: SJUniWatch,
    private val connector: BaseConnector2,
    private val storage: ConnectionStorage
) {

    companion object {
        const val TAG = "ConfigFeature"
        /**
         * Each code names one setting; observers filter the shared subject by these values, so
         * they must stay distinct.
         */
        const val DEVICE_INFO_CHANGED = 1
        const val UNIT_CHANGED = 2
        const val FUNCTION_CHANGED = 3
        const val RAISE_WAKEUP_CHANGED = 4
        const val TELEPHONY_CHANGED = 5
        const val GOAL_CHANGED = 6
        const val HEART_RATE_CHANGED = 7
    }

    /**
     * A PublishSubject has no replay: a subscriber gets no starting value and only sees changes
     * after it subscribes. It carries only the code; each observe method reads the current field
     * itself.
     */
    private val changes = PublishSubject.create<Int>()
    /**
     * Starting value held until setDeviceInfo replaces it, normally through refreshDeviceInfo.
     */
    private var deviceInfo = WmDeviceInfo("", "", "", "", "", "", "", "w320h386", 0, 0, 0, 0, 0, 1, 0, 0, "")
    /**
     * Non-null only while saveUnitConfig runs, so unitConfig shows the pending value before the
     * watch confirms it.
     */
    private var unitCache: WKUnitConfig? = null
    private var defaultUnit = WKUnitConfig.base()
    private var functionCache: WKFunctionConfig? = null
    private var defaultFunction = WKFunctionConfig()
    private var raiseWakeupEnabled = false
    private var telephonyEnabled = false
    private var goalCache: WKActivityGoalConfig? = null
    /**
     * Its timestamp is the time this object was built, until a refresh or save replaces it.
     */
    private var defaultGoal = WKActivityGoalConfig(System.currentTimeMillis())
    private var heartRateCache: WmHeartRateAlerts? = null
    private var defaultHeartRate=WmHeartRateAlerts(20)
    val currentDeviceInfo: WmDeviceInfo get() = deviceInfo
    /**
     * For example, during a unit save unitConfig returns the cached value; after success the cache
     * is cleared and the same value becomes the default.
     */
    val unitConfig get() = unitCache ?: defaultUnit
    val functionConfig get() = functionCache ?: defaultFunction
    val isRaiseWakeupEnabled get() = raiseWakeupEnabled
    val isTelephonyEnabled get() = telephonyEnabled
    val activityGoalConfig get() = goalCache ?: defaultGoal
    val heartRateAlerts get() = heartRateCache ?: defaultHeartRate

    /**
     * Reads the SDK's support flags and logs a warning for each one that is zero or negative, then
     * logs one summary line. It only logs, returns nothing and does not throw for a missing
     * feature.
     */
    fun checkFunctionSupport() {
        val stateData = rawSDK.functionSupportState
        var checked = true
        if (stateData.supportAlarmState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportAlarmState")
        }
        if (stateData.supportAlarmRemark <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportAlarmRemark")
        }
        if (stateData.supportAppChangeLanguage <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportAppChangeLanguage")
        }
        if (stateData.supportSedentaryReminder <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportSedentaryReminder")
        }
        if (stateData.supportDrinkWaterReminder <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportDrinkWaterReminder")
        }
        if (stateData.supportRebootDevice <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportRebootDevice")
        }
        if (stateData.supportTimeUnitSwitch <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportTimeUnitSwitch")
        }
        if (stateData.supportFindPhoneState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportFindPhoneState")
        }
        if (stateData.supportFindDeviceState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportFindDeviceState")
        }
        if (stateData.supportCameraControlState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportCameraControlState")
        }
        if (stateData.supportSleepState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportSleepState")
        }
        if (stateData.supportOtaState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportOtaState")
        }
        if (stateData.supportWristScreenState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportWristScreenState")
        }
        var activityAttrsCount = 0
        if (stateData.supportStepGoal > 0) {
            ++activityAttrsCount
        }
        if (stateData.supportCalorieGoal > 0) {
            ++activityAttrsCount
        }
        if (stateData.supportActDurationGoal > 0) {
            ++activityAttrsCount
        }
        // Step, calorie and duration goals are all required: if only two are above zero, the count
        // is 2 and the check fails.
        if (activityAttrsCount < 3) {
            checked = false
            Timber.tag(TAG).w("error activityAttrsCount")
        }
        // The two heart-rate alert flags are checked only when automatic rate is supported;
        // otherwise their values are ignored.
        if (stateData.supportAutoRate > 0) {
            if (stateData.supportSportHeartRateAlert <= 0) {
                checked = false
                Timber.tag(TAG).w("error supportSportHeartRateAlert")
            }
            if (stateData.supportQuietHeartRateAlert <= 0) {
                checked = false
                Timber.tag(TAG).w("error supportQuietHeartRateAlert")
            }
        }
        if (stateData.supportNotifyMsgState <= 0) {
            checked = false
            Timber.tag(TAG).w("error supportNotifyMsgState")
        }
        if (checked) {
            Timber.tag(TAG).i("Device function is ok")
        } else {
            Timber.tag(TAG).e("Device function is missing")
        }
    }

    fun checkDevice(): Completable {
        // fromAction postpones the check until subscription; missing features do not make the
        // Completable fail.
        return Completable.fromAction { checkFunctionSupport() }
    }

    /**
     * Device
     */
    fun setDeviceInfo(deviceInfo: WmDeviceInfo) {
        // Compares with equals, so the event fires only when equals reports a difference.
        val changed = this.deviceInfo != deviceInfo
        this.deviceInfo = deviceInfo
        if (changed) {
            changes.onNext(DEVICE_INFO_CHANGED)
        }
    }

    fun observeDeviceInfo(): Observable<WmDeviceInfo> {
        // Because the subject does not replay, subscribe before calling refreshDeviceInfo or that
        // change is missed.
        return changes.filter { it == DEVICE_INFO_CHANGED }.map { deviceInfo }
    }

    fun refreshDeviceInfo(): Completable {
        // A failed SDK read reaches the subscriber as an error, and the stored info stays as it
        // was.
        return rawSDK.deviceInfo
                .doOnSubscribe { Timber.tag(TAG).i("deviceInfo refresh") }
                .doOnSuccess {
                    Timber.tag(TAG).i("deviceInfo value:$it")
                    setDeviceInfo(it)
                }
                .ignoreElement()
    }

    /**
     * Unit Config
     */

    fun observeUnitConfig(): Observable<WKUnitConfig> {
        // Maps to defaultUnit, so a pending unitCache is not what this stream delivers.
        return changes.filter { it == UNIT_CHANGED }.map { defaultUnit }
    }

    fun setDefaultUnit(unitConfig: WKUnitConfig) {
        val changed = this.defaultUnit != unitConfig
        this.defaultUnit = unitConfig
        if (changed) {
            changes.onNext(UNIT_CHANGED)
        }
    }

    fun applyUnitInfo(unitInfo: WmUnitInfo) {
        // Metric needs both KM and KG; for example, KM with LB gives isMetric false.
        val defaultUnit = WKUnitConfig.base(isMetric = unitInfo.distanceUnit == WmUnitInfo.DistanceUnit.KM
                && unitInfo.weightUnit == WmUnitInfo.WeightUnit.KG,
                isCentigrade = unitInfo.temperatureUnit == WmUnitInfo.TemperatureUnit.CELSIUS
        )
        // The unit update and the function update below each emit their own event, in this order.
        setDefaultUnit(defaultUnit)
        // function flag 2 holds the 24-hour time format
        val defaultFunction = functionConfig.toBuilder()
                .setFlagEnabled(2, unitInfo.timeFormat == WmUnitInfo.TimeFormat.TWENTY_FOUR_HOUR)
                .create()
        // The builder starts from functionConfig, which is the pending functionCache while a
        // function save runs, so the result becomes the default with the device's time-format
        // flag.
        setDefaultFunction(defaultFunction)
    }

    fun refreshUnitInfo(): Completable {
        // Besides this pull, infoSubscription sends pushed unit changes through the same
        // applyUnitInfo.
        return rawSDK.wmSettings.settingUnitInfo.get()
                .doOnSubscribe { Timber.tag(TAG).i("unit refresh") }
                .doOnSuccess {
                    Timber.tag(TAG).i("unit value:$it")
                    applyUnitInfo(it)
                }
                .ignoreElement()
    }

    /**
     * Wrapped in defer so the cache is set when subscribed, not when called. The watch's unit
     * record also holds the time format, so that field is taken from the current function flag 2
     * and sent with the new units.
     */
    fun saveUnitConfig(config: WKUnitConfig): Completable {
        return Completable.defer {
            val unitConfig = WKUnitConfig.base(
                    config.isMetric, config.isCentigrade, config.timestampSeconds
            )
            unitCache = unitConfig
            val value = WmUnitInfo(
                    if (unitConfig.isMetric) WmUnitInfo.WeightUnit.KG else WmUnitInfo.WeightUnit.LB,
                    if (unitConfig.isCentigrade) WmUnitInfo.TemperatureUnit.CELSIUS else WmUnitInfo.TemperatureUnit.FAHRENHEIT,
                    if (functionConfig.isFlagEnabled(2)) WmUnitInfo.TimeFormat.TWENTY_FOUR_HOUR else WmUnitInfo.TimeFormat.TWELVE_HOUR,
                    if (unitConfig.isMetric) WmUnitInfo.DistanceUnit.KM else WmUnitInfo.DistanceUnit.MILE
            )
            rawSDK.wmSettings.settingUnitInfo.set(value).doOnSuccess {
                // Only the save whose value is still cached promotes it; if a later save has
                // replaced the cache, this result does not overwrite it.
                if (unitCache == unitConfig) {
                    unitCache = null
                    this@DeviceConfigFeature.setDefaultUnit(unitConfig)
                }
            }.ignoreElement().doFinally {
                // Runs on error or dispose too; the identity check leaves a newer save's cache in
                // place.
                if (unitCache === unitConfig) unitCache = null
            }
        }
    }


    /**
     * Fun Config
     */

    fun observeFunctionConfig(): Observable<WKFunctionConfig> {
        // Unlike the unit and goal streams, this maps through functionConfig, so a pending cache
        // is what gets delivered.
        return changes.filter { it == FUNCTION_CHANGED }.map { functionConfig }
    }

    fun setDefaultFunction(functionConfig: WKFunctionConfig) {
        val changed = this.defaultFunction != functionConfig
        this.defaultFunction = functionConfig
        if (changed) {
            changes.onNext(FUNCTION_CHANGED)
        }
    }

    fun refreshFunction(address: String): Completable {
        return Completable.fromAction {
            Timber.tag(TAG).i("function refresh")
            // The stored config is read from storage synchronously inside the action, keyed by the
            // given address.
            val value = storage.getFunctionConfig(address)
            Timber.tag(TAG).i("function value:${value.__getValue()}")
            setDefaultFunction(value)
        }
    }

    /**
     * Only flag 2 lives on the watch, in the unit record. If it differs from the default, the unit
     * info is resent with the current units; for example, default 12-hour and config 24-hour sends
     * TWENTY_FOUR_HOUR. Otherwise nothing is sent, and only the local storage and default are
     * updated.
     */
    fun saveFunctionConfig(config: WKFunctionConfig): Completable {
        return Completable.defer {
            functionCache = config
            val save: Completable
            if (config.isFlagEnabled(2)
                    != defaultFunction.isFlagEnabled(2)) {
                val current = unitConfig
                val value = WmUnitInfo(
                        if (current.isMetric) WmUnitInfo.WeightUnit.KG else WmUnitInfo.WeightUnit.LB,
                        if (current.isCentigrade) WmUnitInfo.TemperatureUnit.CELSIUS else WmUnitInfo.TemperatureUnit.FAHRENHEIT,
                        if (config.isFlagEnabled(2)) WmUnitInfo.TimeFormat.TWENTY_FOUR_HOUR else WmUnitInfo.TimeFormat.TWELVE_HOUR,
                        if (current.isMetric) WmUnitInfo.DistanceUnit.KM else WmUnitInfo.DistanceUnit.MILE
                )
                save = rawSDK.wmSettings.settingUnitInfo.set(value).ignoreElement()
            } else {
                save = Completable.complete()
            }
            save.doOnComplete {
                // The device is read while holding the connector's lock; the store runs after the
                // lock is released, and it is skipped when no device is set.
                synchronized(connector) {
                    connector.device
                }?.let { device ->
                    storage.putFunctionConfig(device, config)
                }
                if (functionCache == config) {
                    setDefaultFunction(config)
                    functionCache = null
                }
            }.doFinally {
                // Clears the cache after a failed or cancelled save, but only if no newer config
                // has replaced it.
                if (functionCache === config) functionCache = null
            }
        }
    }

    /**
     * Raise Wakeup
     */

    fun setRaiseWakeupEnabled(enabled: Boolean) {
        val changed = this.raiseWakeupEnabled != enabled
        this.raiseWakeupEnabled = enabled
        if (changed) {
            // update first so observers read the new value
            changes.onNext(RAISE_WAKEUP_CHANGED)
        }
    }

    fun observeRaiseWakeupEnabled(): Observable<Boolean> {
        return changes.filter { it == RAISE_WAKEUP_CHANGED }.map { isRaiseWakeupEnabled }
    }

    fun refreshWristRaise(): Completable {
        // Besides this pull, wristSubscription sends pushed wrist-raise changes through the same
        // setter.
        return rawSDK.wmSettings.settingWistRaise.get()
                .doOnSubscribe { Timber.tag(TAG).i("raise refresh") }
                .doOnSuccess {
                    Timber.tag(TAG).i("raise value:$it")
                    setRaiseWakeupEnabled(it.isScreenWakeEnabled)
                }
                .ignoreElement()
    }

    fun sendWristRaise(enabled: Boolean): Completable {
        // No cache here: the local flag changes only after the watch confirms the write, so
        // observers see nothing before then.
        return rawSDK.wmSettings.settingWistRaise
                .set(WmWristRaise(enabled)).doOnSuccess { setRaiseWakeupEnabled(enabled) }
                .ignoreElement()
    }

    /**
     * Telephone Config
     */
    fun setTelephonyEnabled(enabled: Boolean) {
        val changed = this.telephonyEnabled != enabled
        this.telephonyEnabled = enabled
        if (changed) {
            changes.onNext(TELEPHONY_CHANGED)
        }
    }

    fun observeTelephonyEnabled(): Observable<Boolean> {
        return changes.filter { it == TELEPHONY_CHANGED }.map { isTelephonyEnabled }
    }

    fun refreshTelephony(): Completable {
        // Telephony is read as phoneCallState == 1; any other value, such as 0 or 2, counts as
        // disabled.
        return rawSDK.wmApps.appNotification.notificationSetting
                .doOnSubscribe { Timber.tag(TAG).i("telephony config refresh") }
                .flatMap {
                    // message notifications are off: switch them on first
                    if (it.msgState == 0) {
                        // Same call state, with the message state set to 1.
                        rawSDK.wmApps.appNotification.sendNotificationSetting(
                                it.copy(it.phoneCallState, 1))
                                .doOnSuccess { result ->
                                    if (!result) {
                                        // A false result from the watch is turned into an error,
                                        // which fails the whole refresh and leaves
                                        // telephonyEnabled unchanged.
                                        throw WKOperationException()
                                    }
                                }
                                .ignoreElement()
                                .andThen(Single.just(it.phoneCallState == 1))
                    } else {
                        Single.just(it.phoneCallState == 1)
                    }
                }
                .doOnSuccess {
                    Timber.tag(TAG).i("telephony config value:$it")
                    setTelephonyEnabled(it)
                }
                .ignoreElement()
    }

    fun sendTelephony(enabled: Boolean): Completable {
        // The first argument carries the call state and the second is always 1, the same message
        // value refreshTelephony turns on.
        return rawSDK.wmApps.appNotification.sendNotificationSetting(
                WmNotificationSetting(if (enabled) 1 else 0, 1))
                .doOnSuccess { setTelephonyEnabled(enabled) }
                .ignoreElement()
    }


    /**
     * Goal
     */

    fun observeActivityGoalConfig(): Observable<WKActivityGoalConfig> {
        return changes.filter { it == GOAL_CHANGED }.map { defaultGoal }
    }

    fun setDefaultGoal(activityGoalConfig: WKActivityGoalConfig) {
        val changed = this.defaultGoal != activityGoalConfig
        this.defaultGoal = activityGoalConfig
        if (changed) {
            changes.onNext(GOAL_CHANGED)
        }
    }

    fun refreshSportGoal(): Completable {
        return rawSDK.wmSettings.settingSportGoal
                .get().doOnSubscribe { Timber.tag(TAG).i("goal refresh") }
                .doOnSuccess {
                    Timber.tag(TAG).i("goal value:$it")
                    // Converts the watch goal: calories are divided by 1000 and duration is
                    // multiplied by 60, the reverse of saveGoal; for example, duration 30 becomes
                    // 1800. The two zero arguments are fixed.
                    setDefaultGoal(WKActivityGoalConfig(
                            System.currentTimeMillis(),
                            it.steps,
                            it.distance.toDouble(),
                            (it.calories / 1000).toDouble(),
                            0,
                            0,
                            it.activityDuration * 60
                    ))
                }.ignoreElement()
    }

    fun saveGoal(config: WKActivityGoalConfig): Completable {
        return Completable.defer {
            goalCache = config
            rawSDK.wmSettings.settingSportGoal.set(
                    WmSportGoal(config.steps, (config.calories * 1000).toInt(), config.distance.toInt(), (config.sportDuration / 60).toShort())
            ).doOnSuccess {
                if (goalCache == config) {
                    goalCache = null
                    setDefaultGoal(config)
                }
            }.ignoreElement().doFinally {
                if (goalCache === config) goalCache = null
            }
        }
    }


    /**
     * Heart rate
     */

    fun setDefaultHeartRate(heartRateAlerts: WmHeartRateAlerts) {
        // Change is decided by isSameHeartRate, which compares only four fields, not by equals.
        val changed = !isSameHeartRate(this.defaultHeartRate, heartRateAlerts)
        this.defaultHeartRate = heartRateAlerts
        if (changed) {
            changes.onNext(HEART_RATE_CHANGED)
        }
    }

    fun observeHeartRateAlerts(): Observable<WmHeartRateAlerts> {
        return changes.filter { it == HEART_RATE_CHANGED }.map { defaultHeartRate }
    }

    fun refreshHeartRate(): Completable {
        return rawSDK.wmSettings.settingHeartRate.get()
                .doOnSubscribe { Timber.tag(TAG).i("hr refresh") }
                .doOnSuccess {
                    Timber.tag(TAG).i("hr value:$it")
                    setDefaultHeartRate(it)
                }
                .ignoreElement()
    }

    fun saveHeartRate(config: WmHeartRateAlerts): Completable {
        return Completable.defer {
            heartRateCache = config
            // Same cache, promote and clear pattern as saveGoal, keyed on this config.
            rawSDK.wmSettings.settingHeartRate.set(config)
                    .doOnSuccess {
                        if (heartRateCache == config) {
                            heartRateCache = null
                            setDefaultHeartRate(config)
                        }
                    }
                    .ignoreElement()
                    .doFinally {
                        if (heartRateCache === config) heartRateCache = null
                    }
        }
    }

    fun syncDevice(address: String): Completable {
        // The steps run one after another, and an error stops the ones after it. refreshFunction
        // must come before refreshUnitInfo: applyUnitInfo builds on the stored function config and
        // overrides only flag 2 from the watch, while the reverse order would let the stored flag
        // replace the watch's time format.
        return checkDevice()
                .andThen(refreshFunction(address))
                .andThen(refreshDeviceInfo())
                .andThen(refreshUnitInfo())
                .andThen(refreshWristRaise())
                .andThen(refreshTelephony())
                .andThen(refreshSportGoal())
                .andThen(refreshHeartRate())
    }

    /**
     * Returns false at the first difference among auto-measure, max rate, exercise alert and
     * resting alert; no other fields are compared.
     */
    fun isSameHeartRate(srcHr: WmHeartRateAlerts, hr: WmHeartRateAlerts): Boolean {
        if (srcHr.isEnableHrAutoMeasure != hr.isEnableHrAutoMeasure) {
            return false
        }
        if (srcHr.maxHeartRate != hr.maxHeartRate) {
            return false
        }
        if (srcHr.exerciseHeartRateAlert != hr.exerciseHeartRateAlert) {
            return false
        }
        if (srcHr.restingHeartRateAlert != hr.restingHeartRateAlert) {
            return false
        }
        return true
    }

    fun dispose() {
        // After dispose, changes made on the watch no longer reach this object; explicit refresh
        // calls still work.
        infoSubscription.dispose()
        wristSubscription.dispose()
    }

    /**
     * Property initializers run in declaration order, so this subscription starts during
     * construction after all the fields above exist. An emission delivered during subscribe would
     * otherwise read fields that are not yet set. Stream errors are only logged.
     */
    private val infoSubscription = rawSDK.wmSettings.settingUnitInfo.observeChange()
            .subscribe({ info ->
                applyUnitInfo(info)
            }, { Timber.w(it) })

    /**
     * Keeps raiseWakeupEnabled in line with wrist-raise changes that the watch reports itself.
     */
    private val wristSubscription = rawSDK.wmSettings.settingWistRaise.observeChange()
            .subscribe({ enable ->
                setRaiseWakeupEnabled(enable.isScreenWakeEnabled)
            }, { Timber.w(it) })
}

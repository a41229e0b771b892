/*
 * Presents one object that serves the device, time, language and battery abilities by delegating
 * to the kit currently held in kitManager.proxySubject. One-shot calls and properties read
 * proxySubject.value at call time and return what that kit returns, throwing NullPointerException
 * if no kit is present. The observe methods instead switchMap over proxySubject itself, so a
 * subscriber keeps one Observable while each newly emitted kit replaces the previous kit's stream.
 * The nested mapper types choose the stream for each kit, and the language compat object is a
 * fixed wrapper whose property also reads the live kit.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.apis.ability.base.WKTimeAbility
import com.pritezo.wearkit.apis.model.WKBattery
import com.pritezo.wearkit.apis.model.WKThirdPartyData
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.model.message.WKMessage
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

internal class BaseAbilityProxy(private val kitManager: ProxyWearKit) :
        WKDeviceAbility,
        WKTimeAbility,
        WKLanguageAbility,
        WKBatteryAbility {

    /**
     * The Completable is obtained from the kit current at call time, so subscribing to it after a
     * kit swap still targets the earlier kit.
     */
    override fun reboot(): Completable {
        return kitManager.proxySubject.value!!.deviceAbility.reboot()
    }

    override fun reset(): Completable {
        return kitManager.proxySubject.value!!.deviceAbility.reset()
    }

    override fun shutdown(): Completable {
        return kitManager.proxySubject.value!!.deviceAbility.shutdown()
    }

    override fun sendThirdPartyData(data: WKThirdPartyData): Completable {
        return kitManager.proxySubject.value!!.deviceAbility.sendThirdPartyData(data)
    }

    override fun syncItem(type: Int, startTimestamp: Long, endTimestamp: Long): Single<WKSyncData> {
        return kitManager.proxySubject.value!!.deviceAbility.syncItem(type, startTimestamp, endTimestamp)
    }

    /**
     * Read afresh on each access, so two reads can come from different kits if the subject changes
     * in between.
     */
    override val deviceInfo: WKDeviceInfo
        get() = kitManager.proxySubject.value!!.deviceAbility.deviceInfo

    override val isSyncing: Boolean
        get() = kitManager.proxySubject.value!!.deviceAbility.isSyncing

    /**
     * This Single comes from the kit current at access time and, unlike the observe methods, does
     * not follow later kits.
     */
    override val syncTypes: Single<IntArray>
        get() = kitManager.proxySubject.value!!.deviceAbility.syncTypes

    /**
     * switchMap subscribes to the first kit's battery stream. Whenever proxySubject emits another
     * kit, it disposes the old inner stream before subscribing to the new one, so events never mix
     * kits. The result completes only after proxySubject completes and its latest inner stream
     * does too.
     */
    override fun observeBatteryChange(): Observable<WKBattery> {
        return kitManager.proxySubject.switchMap(BatteryMapper)
    }

    /**
     * A new DeviceInfoMapper is built per call, so the emitOnSubscribe flag is re-applied to every
     * kit the subject switches to.
     */
    override fun observeDeviceInfo(emitOnSubscribe: Boolean): Observable<WKDeviceInfo> {
        return kitManager.proxySubject.switchMap(DeviceInfoMapper(emitOnSubscribe))
    }

    override fun observeMessage(): Observable<WKMessage> {
        return kitManager.proxySubject.switchMap(MessageMapper)
    }

    override fun observeSyncState(): Observable<Int> {
        return kitManager.proxySubject.switchMap(SyncStateMapper)
    }

    override fun observeThirdPartyData(): Observable<WKThirdPartyData> {
        return kitManager.proxySubject.switchMap(ThirdPartyDataMapper)
    }

    /**
     * Not switchMapped: the whole sync runs against the kit present when this is called, even if
     * the subject changes during it.
     */
    override fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData> {
        return kitManager.proxySubject.value!!.deviceAbility.syncData(timeProvider, *types)
    }

    override fun applySystemTime(): Completable {
        return kitManager.proxySubject.value!!.timeAbility.applySystemTime()
    }

    override fun setTime(timestamp: Long): Completable {
        return kitManager.proxySubject.value!!.timeAbility.setTime(timestamp)
    }

    override fun setTime(timestamp: Long, timeSystem: Int): Completable {
        return kitManager.proxySubject.value!!.timeAbility.setTime(timestamp, timeSystem)
    }

    /**
     * Created once, this object stays the same across kit swaps, while isSupportLanguageList reads
     * the current kit on every access; the b2b proxies' compat getters do not do this.
     */
    private val languageCompat: WKLanguageAbility.Compat = object : WKLanguageAbility.Compat {
        override val isSupportLanguageList: Boolean
            get() = kitManager.proxySubject.value!!.languageAbility.compat.isSupportLanguageList
    }

    override val compat: WKLanguageAbility.Compat
        get() = languageCompat

    override fun requestLanguage(): Single<Byte> {
        return kitManager.proxySubject.value!!.languageAbility.requestLanguage()
    }

    override fun requestSupportLanguageList(): Single<List<Byte>> {
        return kitManager.proxySubject.value!!.languageAbility.requestSupportLanguageList()
    }

    override fun setLanguage(language: Byte): Completable {
        return kitManager.proxySubject.value!!.languageAbility.setLanguage(language)
    }

    override fun requestBattery(): Single<WKBattery> {
        return kitManager.proxySubject.value!!.batteryAbility.requestBattery()
    }

    // Each mapper switches to the matching stream of the kit that is current at the time.
    object BatteryMapper : Function<WKWearKit, ObservableSource<out WKBattery>> {
        override fun apply(t: WKWearKit): ObservableSource<out WKBattery> {
            return t.batteryAbility.observeBatteryChange()
        }
    }

    /**
     * Holds the flag given to observeDeviceInfo, so each kit's stream is requested with the same
     * setting.
     */
    class DeviceInfoMapper(private val emitOnSubscribe: Boolean) : Function<WKWearKit, ObservableSource<out WKDeviceInfo>> {
        override fun apply(t: WKWearKit): ObservableSource<out WKDeviceInfo> {
            return t.deviceAbility.observeDeviceInfo(emitOnSubscribe)
        }
    }

    object MessageMapper : Function<WKWearKit, ObservableSource<out WKMessage>> {
        override fun apply(t: WKWearKit): ObservableSource<out WKMessage> {
            return t.deviceAbility.observeMessage()
        }
    }

    object ThirdPartyDataMapper : Function<WKWearKit, ObservableSource<out WKThirdPartyData>> {
        override fun apply(t: WKWearKit): ObservableSource<out WKThirdPartyData> {
            return t.deviceAbility.observeThirdPartyData()
        }
    }

    object SyncStateMapper : Function<WKWearKit, ObservableSource<out Int>> {
        override fun apply(t: WKWearKit): ObservableSource<out Int> {
            return t.deviceAbility.observeSyncState()
        }
    }
}

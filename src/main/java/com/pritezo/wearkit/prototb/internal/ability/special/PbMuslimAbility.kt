/*
 * Connects the Muslim-prayer ability to a device over command-2 packets. Prayer switches are read
 * with key 0x4E and written with key 0x4F, and daily prayer times are written with key 0x50.
 * observePrayerSwitch watches incoming key-0x48 packets and re-reads the switches when a type-3
 * data change arrives. setPrayer builds both payloads from one WKPrayerInfo and sends the switches
 * before the day list. Hijri and Qibla calls always fail as unsupported.
 */
package com.pritezo.wearkit.prototb.internal.ability.special

import com.pritezo.wearkit.apis.ability.special.WKMuslimAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.special.WKHijriDate
import com.pritezo.wearkit.apis.model.special.WKHijriHoliday
import com.pritezo.wearkit.apis.model.special.WKPrayerInfo
import com.pritezo.wearkit.apis.model.special.WKPrayerSwitch
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._PrayerConfig
import com.pritezo.wearkit.prototb.internal.pb._PrayerDay
import com.pritezo.wearkit.prototb.internal.pb._PrayerDayList
import com.pritezo.wearkit.prototb.internal.pb._SomeDataChange
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import timber.log.Timber

internal class PbMuslimAbility(private val connector: PbConnector) : WKMuslimAbility {

    companion object {
        const val TAG = "Pb#Muslim"
    }

    override val compat = object : WKMuslimAbility.Compat {
        override fun isSupportPrayer(): Boolean {
            // Ability bit 19 marks prayer support
            return PbDeviceAbility.isAbilityFlagSet(
                connector.deviceInfoManager.ability,
                "connector.configFeature.getDeviceInfo().ability",
                19
            )
        }

        // Hijri and Qibla always report false, which matches setHijri and setQibla failing with
        // WKUnsupportedException.
        override fun isSupportHijri(): Boolean {
            return false
        }

        override fun isSupportQibla(): Boolean {
            return false
        }
    }


    override fun observePrayerSwitch(): Observable<List<WKPrayerSwitch>> {
        // Each qualifying change triggers a fresh requestPrayerSwitch through flatMapSingle, and
        // an error from that request ends this stream.
        return connector.packetSubject
            .filter { (it.cmd == 2.toByte()) && (it.key == 0x48.toByte()) }
            .map {
                try {
                    // A packet that fails to parse is logged and mapped to 0, which the type-3
                    // filter then drops, so a malformed packet does not end the stream.
                    _SomeDataChange.parseFrom(it.data).type
                } catch (e: Exception) {
                    Timber.tag(TAG).w(e)
                    0
                }
            }
            .filter { it == 3 }
            .flatMapSingle { requestPrayerSwitch() }
    }

    override fun observeMuslimMessage(): Observable<Int> {
        return Observable.never()
    }

    fun sendPrayerConfig(config: _PrayerConfig): Completable {
        return connector.sendPacketWithTimeout(ProtocolPacket(2, 0x4F, config.toByteArray()))
    }

    fun sendPrayerDayList(list: _PrayerDayList): Completable {
        return connector.sendPacketWithTimeout(ProtocolPacket(2, 0x50, list.toByteArray()))
    }

    override fun requestPrayerSwitch(): Single<List<WKPrayerSwitch>> {
        // Element 0 of the result is the master switch with type -1, followed by one entry per
        // config item whose type is its index. For example, isEnabled=true with items [true,false]
        // gives (true,-1), (true,0), (false,1). If parsing fails, a default-built config is used
        // instead.
        return connector.requestPacket(ProtocolPacket(2, 0x4E)).map {
            val config = try {
                _PrayerConfig.parseFrom(it.data)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                _PrayerConfig.newBuilder().build()
            }
            val list = ArrayList<WKPrayerSwitch>()
            list.add(WKPrayerSwitch(config.isEnabled, -1))
            config.itemsList.forEachIndexed { index, b ->
                list.add(WKPrayerSwitch(b, index))
            }
            return@map list
        }
    }

    override fun setPrayer(info: WKPrayerInfo): Completable {
        // When switchList is null, no config packet is sent.
        val configCompletable = if (info.switchList == null) {
            Completable.complete()
        } else {
            val builder = _PrayerConfig.newBuilder()
            // There are always seven slots. Type -1 sets the master flag and types 0–6 fill a
            // slot; types 7 and above are ignored. Any slot that is not mentioned is sent as
            // false, and if a type appears twice, the last entry wins.
            val items = BooleanArray(7)
            info.switchList?.forEach {
                if (it.type == -1) {
                    builder.isEnabled = it.isEnabled
                } else if (it.type < 7) {
                    items[it.type] = it.isEnabled
                }
            }
            for (item in items) {
                builder.addItems(item)
            }
            val config = builder.build()
            sendPrayerConfig(config)
        }
        // When days is null, no day-list packet is sent.
        val dayListCompletable = if (info.days == null) {
            Completable.complete()
        } else {
            val builder = _PrayerDayList.newBuilder()
            info.days?.forEach {
                // Each day also carries exactly seven time slots. A missing type is sent as 0,
                // types 7 and above are dropped, and if a type appears twice, the later time wins.
                val times = IntArray(7)
                // timestampSeconds is scaled to milliseconds before
                // PbTimeUtil.millisToDeviceSeconds converts it.
                val dayBuilder = _PrayerDay.newBuilder()
                    .setTimestamp(PbTimeUtil.millisToDeviceSeconds(it.timestampSeconds * 1000L))
                it.items?.forEach { item ->
                    if (item.type < 7) {
                        times[item.type] = item.time
                    }
                }
                for (time in times) {
                    dayBuilder.addItems(time)
                }
                builder.addDays(dayBuilder.build())
            }
            val list = builder.build()
            sendPrayerDayList(list)
        }
        // The day-list Completable is subscribed only after the config one completes, so a failed
        // config send skips the day list.
        return configCompletable.andThen(dayListCompletable)
    }

    override fun setHijri(current: WKHijriDate, list: List<WKHijriHoliday>?): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun setQibla(degrees: Int, minutes: Int): Completable {
        return Completable.error(WKUnsupportedException())
    }
}

/*
 * Reads, writes and watches the device's alarm list over the packet connector. requestAlarms sends
 * packet cmd 2 key 56 and converts the reply, which AlarmListParser merges from possibly several
 * parts, into WKAlarm objects. setAlarms turns alarms into protobuf items with valid ids and sends
 * them through AlarmSetPayload in chunks of items. observeAlarmsChange re-requests the whole list
 * whenever a cmd 2 key 57 packet arrives. The count and label limits come from the device info and
 * the compat object.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import android.util.SparseArray
import com.pritezo.wearkit.apis.ability.base.WKAlarmAbility
import com.pritezo.wearkit.apis.model.WKAlarm
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation
import com.pritezo.wearkit.prototb.internal.operation.CommonResponseOperation
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._AlarmItem
import com.pritezo.wearkit.prototb.internal.pb._AlarmList
import com.pritezo.wearkit.prototb.internal.requestOperation
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber

internal class AlarmAbility(val connector: PbConnector) : WKAlarmAbility {

    override fun observeAlarmsChange(): Observable<List<WKAlarm>> {
        // Each matching packet triggers a fresh requestAlarms, and flatMapSingle passes a failed
        // request on as an error that ends this stream.
        return connector
            .packetSubject
            .filter { it.cmd == 2.toByte() }
            .map { it.key.toInt() }
            .filter { it == 57 }
            .flatMapSingle { requestAlarms() }
    }

    override val compat: WKAlarmAbility.Compat = object : WKAlarmAbility.Compat {
        override val isSupportType: Boolean
            get() = PbDeviceAbility.isAbilityFlagSet(
                connector.deviceInfoManager.deviceInfo,
                "connector.configFeature.getDeviceInfo().ability",
                27
            )

        // Read from the device info on each access, and toAlarmItems uses it both to cap the
        // number of alarms and to bound valid ids.
        override val alarmMaxNumber: Int
            get() = connector.deviceInfoManager.deviceInfo.limits.alarm

        override val labelMaxBytes: Int
            get() = LABEL_MAX_BYTES
    }

    /**
     * Returns null for a null or empty list, and only the first alarmMaxNumber alarms are kept.
     * In-range ids are kept as they are, including duplicates. Example: with maxNumber 5 and ids
     * [3, 9, -1], the free ids are {0, 1, 2, 4}, so 9 becomes 0 and -1 becomes 1.
     */
    private fun List<WKAlarm>?.toAlarmItems(): List<_AlarmItem>? {
        if (isNullOrEmpty()) return null
        val maxNumber = compat.alarmMaxNumber
        // mutableSetOf gives a LinkedHashSet filled in ascending order, so first() is always the
        // smallest free id.
        val freeId = mutableSetOf<Int>().apply { repeat(maxNumber) { add(it) } }
        val count = size.coerceAtMost(maxNumber)
        repeat(count) {
            val wkAlarm = get(it)
            //Ids in 0 ~ maxNumber-1 that are already used are no longer free
            if (wkAlarm.alarmId in 0 until maxNumber) {
                freeId.remove(wkAlarm.alarmId)
            }
        }
        val result = ArrayList<_AlarmItem>(count)
        for (i in 0 until count) {
            val wkAlarm = get(i)
            result.add(_AlarmItem.newBuilder().apply {
                //An id outside 0 ~ maxNumber-1 is replaced with a free id
                val alarmId = if (wkAlarm.alarmId in 0 until maxNumber) {
                    wkAlarm.alarmId
                } else {
                    // The set cannot be empty here. Each distinct in-range id removes one of the
                    // maxNumber slots and each out-of-range alarm takes one, and together they are
                    // at most count, which is at most maxNumber.
                    val id = freeId.first()
                    freeId.remove(id)
                    // The caller's WKAlarm is changed as well, so afterwards it carries the id
                    // that was sent to the device.
                    wkAlarm.__setAlarmId(id)
                    id
                }
                setId(alarmId)
                setHour(wkAlarm.hour)
                setMinute(wkAlarm.minute)
                // A null label is sent as an empty string.
                setLabel(wkAlarm.label?.substringMaxBytes(LABEL_MAX_BYTES) ?: "")
                setIsEnabled(wkAlarm.isEnabled)
                setRepeat(wkAlarm.repeat)
                setType(wkAlarm.type)
            }.build())
        }
        return result
    }

    private fun _AlarmItem.toWkAlarm(): WKAlarm {
        val alarm = WKAlarm(id)
        alarm.hour = hour
        alarm.minute = minute
        alarm.label = label
        alarm.isEnabled = isEnabled
        alarm.repeat = repeat
        alarm.type = type
        return alarm
    }

    override fun requestAlarms(): Single<List<WKAlarm>> {
        return requestOperation(
            connector, DecodingPacketOperation(
                ProtocolPacket(2, 56),
                AlarmListParser()
            )
        ).map { alarmList ->
            val alarms = alarmList.itemsList
            // DEFAULT_CAPACITY is only the initial size, so longer lists still fit.
            val result = ArrayList<WKAlarm>(DEFAULT_CAPACITY)
            alarms.mapTo(result) { it.toWkAlarm() }
        }
    }

    /**
     * A null or empty list gives null items, so the payload reports a totalLength of 0.
     */
    override fun setAlarms(alarms: List<WKAlarm>?): Completable {
        return sendOperationCompletable(
            connector, CommonResponseOperation(
                AlarmSetPayload(alarms.toAlarmItems())
            )
        )
    }

    /**
     * totalLength and the start/end bounds of sliceBytes count alarm items, not bytes. Each slice
     * is encoded as its own _AlarmList holding items start until end, with the chunk size given as
     * 10.
     */
    private class AlarmSetPayload(val items: List<_AlarmItem>?) : ChunkedPacketOperation.PacketEncoder {
        override val cmd: Byte = 2
        override val key: Byte = 57
        override val totalLength: Int
            get() = items?.size ?: 0

        override val maxChunkSize: Int get() = 10

        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val sendPb = _AlarmList.newBuilder()
            if (items != null) {
                for (i in start until end) {
                    sendPb.addItems(items[i])
                }
            }
            Timber.tag(TAG).i("set alarms:%s", sendPb.build().toString())
            return sendPb.build().toByteArray()
        }
    }

    /**
     * Merges the alarm lists of all received packets into one list
     */
    private class AlarmListParser : DecodingPacketOperation.SparsePacketDecoder<_AlarmList>() {

        override fun parseBytes(bytes: ByteArray): _AlarmList {
            return _AlarmList.parseFrom(bytes)
        }

        /**
         * Part 0 is the base, and parts are then looked up by key from 1 until size() and appended
         * in key order. A key with no part is skipped. Example: parts at keys 0, 1 and 2 yield the
         * items of 0, then 1, then 2.
         */
        override fun buildResult(list: SparseArray<_AlarmList>): _AlarmList {
            val firstPart = list.get(0)
            if (list.size() == 1) {
                Timber.tag(TAG).i("get alarms:%s", firstPart.toString())
                return firstPart
            }

            val merged = firstPart.toBuilder()

            for (i in 1 until list.size()) {
                val part = list.get(i)
                if (part != null) {
                    merged.addAllItems(part.itemsList)
                }
            }
            Timber.tag(TAG).i("get alarms:%s", merged.build().toString())
            return merged.build()
        }
    }

    companion object {
        const val TAG = "Pb#Alarm"
        /**
         * Exposed through compat.labelMaxBytes and used to cut labels in toAlarmItems.
         */
        const val LABEL_MAX_BYTES = 63
        private const val DEFAULT_CAPACITY = 10
        internal fun reset() {
        }
    }
}

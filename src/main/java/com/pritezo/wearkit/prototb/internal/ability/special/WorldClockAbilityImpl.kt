/*
 * Reads and writes the watch's world clock list over protobuf packets. requestClocks sends a
 * request, merges the reply parts in ClockListParser and converts the items to WKWorldClock
 * through ClockListMapper. setClocks turns clocks into truncated _WorldClockItem protos and hands
 * them to ClockListPayload, which encodes item ranges for ChunkedPacketOperation with a chunk size
 * of 10. compat reports the clock limit from the device info manager.
 */
package com.pritezo.wearkit.prototb.internal.ability.special

import android.util.SparseArray
import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility
import com.pritezo.wearkit.apis.model.special.WKWorldClock
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation
import com.pritezo.wearkit.prototb.internal.operation.CommonResponseOperation
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._WorldClockItem
import com.pritezo.wearkit.prototb.internal.pb._WorldClockList
import com.pritezo.wearkit.prototb.internal.requestOperation
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber

internal class WorldClockAbilityImpl(
    private val connector: PbConnector,
) : WKWorldClockAbility {

    override val compat: WKWorldClockAbility.Compat = object : WKWorldClockAbility.Compat {

        override val worldClockMaxNumber: Int
            get() = connector.deviceInfoManager.ability.limits.worldClock

        // Support is derived solely from the limit, so a device reporting a limit of 0 counts as
        // unsupported.
        override val isSupport: Boolean
            get() = worldClockMaxNumber > 0
    }

    override fun requestClocks(): Single<List<WKWorldClock>> {
        return connector
            .requestOperation(DecodingPacketOperation(
                packet = ProtocolPacket(cmd = 2, key = 76),
                decoder = ClockListParser()
            ))
            .map(ClockListMapper)
    }

    override fun setClocks(clocks: List<WKWorldClock>?): Completable {
        // A null clocks argument yields a null list, which ClockListPayload treats as zero items,
        // so an empty list is still sent.
        val list = clocks?.map {
            // City names are limited with substringMaxBytes(31) and zone ids with
            // substringMaxBytes(32) before encoding.
            _WorldClockItem.newBuilder()
                .setCity(it.cityName.substringMaxBytes(31))
                .setZoneId(it.zoneId.substringMaxBytes(32))
                .setZoneOffset(it.zoneOffsetMillis)
                .build()
        }
        return connector.sendOperationCompletable(CommonResponseOperation(ClockListPayload(list)))
    }

    private class ClockListParser : DecodingPacketOperation.SparsePacketDecoder<_WorldClockList>() {

        override fun buildResult(map: SparseArray<_WorldClockList>): _WorldClockList {
            // A single decoded part is returned as-is; otherwise the parts are merged into the
            // part stored under key 0.
            val result = if (map.size() == 1) {
                map.get(0)!!
            } else {
                val base = map.get(0)!!
                val builder = base.toBuilder()
                // SparseArray.get looks up by key, so the loop assumes the parts are keyed 1 to
                // size-1, and any key with no part is skipped by continue.
                for (index in 1 until map.size()) {
                    val data = map.get(index) ?: continue
                    builder.addAllItems(data.itemsList)
                }
                builder.build()
            }
            Timber.tag(TAG).i("get clocks:%s", result.toString())
            return result
        }

        override fun parseBytes(bytes: ByteArray): _WorldClockList {
            return _WorldClockList.parseFrom(bytes)
        }
    }

    private class ClockListPayload(
        private val list: List<_WorldClockItem>?,
    ) : ChunkedPacketOperation.PacketEncoder {
        override val cmd: Byte = 2
        override val key: Byte = 77
        /**
         * Length is counted in list items rather than bytes, so maxChunkSize 10 bounds item
         * counts.
         */
        override val totalLength: Int
            get() = list?.size ?: 0
        override val maxChunkSize: Int = 10

        /**
         * Each slice is a complete _WorldClockList of the items from start to end-1; for example,
         * start 10 and end 15 encodes items 10 through 14 as one message.
         */
        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val builder = _WorldClockList.newBuilder()
            if (list != null) {
                for (index in start until end) {
                    builder.addItems(list[index])
                }
            }
            val lite = builder.build()
            Timber.tag(TAG).i("set clocks:%s", lite.toString())
            return lite.toByteArray()
        }
    }

    /**
     * Copies each proto item's city, zone id and offset into a WKWorldClock, keeping the device's
     * order.
     */
    private object ClockListMapper : Function<_WorldClockList, List<WKWorldClock>> {
        override fun apply(value: _WorldClockList): List<WKWorldClock> {
            return value.itemsList.map { item ->
                WKWorldClock(item.city, item.zoneId, item.zoneOffset)
            }
        }
    }

    companion object {
        private const val TAG = "Pb#WorldClock"
        private const val MAX_CLOCKS = 10
    }
}

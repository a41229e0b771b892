/*
 * Converts remind settings between the public WKRemind model and the device's protobuf remind
 * list, and always reads or writes the whole list at once. requestReminds fetches the list with
 * packet cmd 2 key 62, possibly in several chunks that RemindListParser joins, converts each item
 * and caches a copy. setReminds encodes the full list under key 63 in chunks of at most five items
 * and replaces the cache once the write completes. addOrUpdateRemind and deleteRemind edit the
 * cached list, fetching it first if there is no cache, then write the result back through
 * setReminds.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import android.util.SparseArray
import com.pritezo.wearkit.apis.ability.base.WKRemindAbility
import com.pritezo.wearkit.apis.model.WKRemind
import com.pritezo.wearkit.base.getOrZero
import com.pritezo.wearkit.base.model.config.TimeRangeConfig
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation
import com.pritezo.wearkit.prototb.internal.operation.CommonResponseOperation
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._RemindItem
import com.pritezo.wearkit.prototb.internal.pb._RemindList
import com.pritezo.wearkit.prototb.internal.requestOperation
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber

internal class PbRemindAbility(private val connector: PbConnector) : WKRemindAbility {

    companion object {
        private const val LOG_TAG = "Pb#Remind"

        /**
         * Maximum number of remind items that RemindListPayload packs into one chunk.
         */
        private const val TYPE_LIMIT = 5

        // Custom remind ids on the device start after this offset
        private const val CUSTOM_TYPE_OFFSET = 32
    }

    /**
     * Last list read from or written to the device, stored as clones so callers changing their
     * objects do not alter it; null until the first successful request or set, and again after
     * setReminds(null).
     */
    private var reminds: List<WKRemind>? = null

    override val compat = object : WKRemindAbility.Compat {
        override fun isSupport(): Boolean {
            return PbDeviceAbility.isAbilityFlagSet(
                connector.deviceInfoManager.deviceInfo,
                "connector.configFeature.getDeviceInfo().ability",
                6
            )
        }

        override fun isSupportType(type: Class<out WKRemind.Type>): Boolean {
            // Entries come in pairs per type: the even index (0, 2, 4, 6 for Sedentary,
            // DrinkWater, TakeMedicine, Custom) is checked here, and the odd index after it holds
            // field flags; a missing entry reads as 0, meaning unsupported.
            val remindLimits = connector.deviceInfoManager.deviceInfo.limits.remindList
            if (type == WKRemind.Type.Sedentary::class.java) {
                if (remindLimits.getOrZero(0) <= 0) return false
            } else if (type == WKRemind.Type.DrinkWater::class.java) {
                if (remindLimits.getOrZero(2) <= 0) return false
            } else if (type == WKRemind.Type.TakeMedicine::class.java) {
                if (remindLimits.getOrZero(4) <= 0) return false
            } else if (type == WKRemind.Type.Custom::class.java) {
                if (remindLimits.getOrZero(6) <= 0) return false
            } else {
                throw IllegalArgumentException("Must be WKRemind.Type sub class")
            }
            return true
        }

        override fun isSupportField(
            type: Class<out WKRemind.Type>,
            field: Int
        ): Boolean {
            if (type == WKRemind.Type::class.java) {
                throw IllegalArgumentException("Must be WKRemind.Type sub class")
            }
            if (type == WKRemind.Type.Sedentary::class.java && field == 4) {
                // Sedentary reminds never support field 4
                return false
            }
            // Fields 7 and 3 depend on the type's odd-index entry: field 7 tests flag 1 and field
            // 3 tests flag 2, so an entry with only flag 2 set allows field 3 but not 7; every
            // other field is reported as supported, except field 4 for Sedentary.
            if (field == 7 || field == 3) {
                val remindLimits = connector.deviceInfoManager.deviceInfo.limits.remindList
                val limit = if (type == WKRemind.Type.Sedentary::class.java) {
                    remindLimits.getOrZero(1)
                } else if (type == WKRemind.Type.DrinkWater::class.java) {
                    remindLimits.getOrZero(3)
                } else if (type == WKRemind.Type.TakeMedicine::class.java) {
                    remindLimits.getOrZero(5)
                } else if (type == WKRemind.Type.Custom::class.java) {
                    remindLimits.getOrZero(7)
                } else {
                    throw IllegalArgumentException("Must be WKRemind.Type sub class")
                }
                return if (field == 7) {
                    FlagUtil.isFlagEnabled(limit, 1)
                } else {
                    FlagUtil.isFlagEnabled(limit, 2)
                }
            }
            return true
        }

        // Same index 6 that isSupportType checks for Custom, so a value of 0 means both no support
        // and no slots.
        override val customRemindMaxNumber: Int
            get() {
                val remindLimits = connector.deviceInfoManager.deviceInfo.limits.remindList
                return remindLimits.getOrZero(6)
            }
    }

    override fun addOrUpdateRemind(vararg reminds: WKRemind): Completable {
        // Read-modify-write: the merged result replaces the device's whole list, not just the
        // given reminds.
        return deferReminds().flatMapCompletable(ReminderMergeFunction(reminds, this))
    }

    override fun deleteRemind(vararg types: WKRemind.Type.Custom): Completable {
        return deferReminds().flatMapCompletable(ReminderRemoveFunction(types, this))
    }

    override fun requestRemind(type: WKRemind.Type): Single<Optional<WKRemind>> {
        // Always goes to the device; the cache is not consulted for a single lookup.
        return requestReminds().map(ReminderTypeFinder(type))
    }

    override fun requestReminds(): Single<List<WKRemind>> {
        return connector.requestOperation(
            DecodingPacketOperation(
                ProtocolPacket(2, 62),
                RemindListParser()
            )
        ).map {
            val list = ArrayList<WKRemind>(it.itemsCount)
            it.itemsList.forEach { item ->
                list.add(toRemind(item))
            }
            // The cache gets clones, so the caller can freely mutate the returned list and its
            // items.
            reminds = cloneReminds(list)
            list
        }
    }

    override fun setReminds(reminds: List<WKRemind>?): Completable {
        // A null list gives a payload with zero items, and the doOnComplete below then sets the
        // cache to null, so the next edit fetches from the device again.
        val packetEncoder = RemindListPayload(reminds?.map { toRemindItem(it) })
        return connector.sendOperationCompletable(
            CommonResponseOperation(packetEncoder)
        ).doOnComplete {
            // Runs only after the device accepts the write, so a failed write leaves the old cache
            // in place.
            this.reminds = cloneReminds(reminds)
        }
    }

    private fun deferReminds(): Single<List<WKRemind>> {
        // Deferred so that the cache is read at subscription time rather than when the Completable
        // is built.
        return Single.defer {
            val cache = reminds
            if (cache != null) {
                return@defer Single.just(cache)
            } else {
                return@defer requestReminds()
            }
        }
    }

    /**
     * Deep copy through clone on each element; null in gives null out.
     */
    private fun cloneReminds(reminds: List<WKRemind>?): ArrayList<WKRemind>? {
        reminds ?: return null
        val list = ArrayList<WKRemind>(reminds.size)
        reminds.forEach { list.add(it.clone()) }
        return list
    }

    private class RemindListPayload(private val items: List<_RemindItem>?) :
        ChunkedPacketOperation.PacketEncoder {
        override val cmd: Byte = 2
        override val key: Byte = 63

        private val limit = TYPE_LIMIT

        /**
         * totalLength and maxChunkSize count items, not bytes; sliceBytes encodes items in [start,
         * end) as a separate _RemindList, so the range 5 until 10 holds the sixth to tenth items.
         */
        override val totalLength: Int
            get() = items?.size ?: 0

        override val maxChunkSize: Int
            get() = limit

        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val builder = _RemindList.newBuilder()
            if (items != null) {
                for (i in start until end) {
                    builder.addItems(items[i])
                }
            }
            return builder.build().also {
                Timber.tag(LOG_TAG).i("set reminds:%s", it.toString())
            }.toByteArray()
        }
    }

    private fun toRemindItem(remind: WKRemind): _RemindItem {
        return _RemindItem.newBuilder()
            .also {
                it.id = typeToId(remind.type)
                it.name = remind.name
                it.note = remind.note
                it.isEnabled = remind.isEnabled
                it.dnd = _RemindItem.Dnd.newBuilder()
                    .setIsEnabled(remind.dnd.isEnabled)
                    .setStart(remind.dnd.start)
                    .setEnd(remind.dnd.end)
                    .build()
                // Mode is sent as 0 or 1; toRemind reads every nonzero value as PERIOD.
                it.mode = when (remind.mode) {
                    WKRemind.Mode.TIMES -> 0
                    WKRemind.Mode.PERIOD -> 1
                }
                it.addAllTimes(remind.times)
                it.start = remind.start
                it.end = remind.end
                it.interval = remind.interval
                it.repeat = remind.repeat
            }.build()
    }

    /**
     * Built-in types take ids 0 to 2, and custom ids are shifted by 32 after negatives are clamped
     * to 0, so Custom(4) becomes 36 and both Custom(-3) and Custom(0) become 32.
     */
    private fun typeToId(type: WKRemind.Type): Int {
        return when (type) {
            is WKRemind.Type.Sedentary -> 0
            is WKRemind.Type.DrinkWater -> 1
            is WKRemind.Type.TakeMedicine -> 2
            is WKRemind.Type.Custom -> type.id.coerceAtLeast(0) + CUSTOM_TYPE_OFFSET
        }
    }

    private fun toRemind(item: _RemindItem): WKRemind {
        return WKRemind(idToType(item.id)).also {
            it.name = item.name
            it.note = item.note
            it.isEnabled = item.isEnabled
            it.dnd = TimeRangeConfig(
                item.dnd.isEnabled,
                item.dnd.start,
                item.dnd.end
            )
            it.mode = if (item.mode == 0) {
                WKRemind.Mode.TIMES
            } else {
                WKRemind.Mode.PERIOD
            }
            // Copied into a new mutable list, so the model does not share the protobuf's list.
            it.times = item.timesList.toMutableList()
            it.start = item.start
            it.end = item.end
            it.interval = item.interval
            it.repeat = item.repeat
        }
    }

    /**
     * Inverse of typeToId: 36 gives Custom(4), while ids 3 to 31 clamp to 32 and all give
     * Custom(0).
     */
    private fun idToType(id: Int): WKRemind.Type {
        return when (id) {
            0 -> WKRemind.Type.Sedentary
            1 -> WKRemind.Type.DrinkWater
            2 -> WKRemind.Type.TakeMedicine
            else -> WKRemind.Type.Custom(id.coerceAtLeast(CUSTOM_TYPE_OFFSET) - CUSTOM_TYPE_OFFSET)
        }
    }

    private class RemindListParser : DecodingPacketOperation.SparsePacketDecoder<_RemindList>() {
        override fun parseBytes(bytes: ByteArray): _RemindList {
            return _RemindList.parseFrom(bytes)
        }

        /**
         * Chunks are looked up by key: key 0 is the base message, and the items from keys 1 to
         * size-1 are appended in key order; a key with no chunk returns null and is skipped.
         */
        override fun buildResult(list: SparseArray<_RemindList>): _RemindList {
            val first = list.get(0)
            if (list.size() == 1) {
                Timber.tag(LOG_TAG).i("get reminds:%s", first.toString())
                return first
            } else {
                val builder = first.toBuilder()
                for (i in 1 until list.size()) {
                    val item = list[i]
                    item?.let {
                        builder.addAllItems(it.itemsList)
                    }
                }
                return builder.build().also {
                    Timber.tag(LOG_TAG).i("get reminds:%s", it.toString())
                }
            }
        }
    }

    private class ReminderTypeFinder(
        private val type: WKRemind.Type,
    ) : Function<List<WKRemind>, Optional<WKRemind>> {
        override fun apply(t: List<WKRemind>): Optional<WKRemind> {
            // firstOrNull gives null when no remind has the type, so an empty Optional is returned.
            return Optional(t.firstOrNull {
                it.type == type
            })
        }
    }

    private class ReminderMergeFunction(
        private val reminds: Array<out WKRemind>,
        private val owner: PbRemindAbility,
    ) : Function<List<WKRemind>, CompletableSource> {
        /**
         * Starts from a copy of the cache, so the cache itself stays unchanged. Each given remind
         * replaces the first entry of the same type or is appended; for example, cache [Sedentary,
         * Custom(1)] with input [Custom(1)', Custom(2)] gives [Sedentary, Custom(1)', Custom(2)].
         * If the input repeats a type, the later entry wins.
         */
        override fun apply(cache: List<WKRemind>): CompletableSource {
            val allReminds = ArrayList<WKRemind>()
            allReminds.addAll(cache)
            reminds.forEach { remind ->
                val index = allReminds.indexOfFirst { it.type == remind.type }
                if (index != -1) {
                    allReminds[index] = remind
                } else {
                    allReminds.add(remind)
                }
            }
            return owner.setReminds(allReminds)
        }
    }

    private class ReminderRemoveFunction(
        private val customTypes: Array<out WKRemind.Type.Custom>,
        private val owner: PbRemindAbility,
    ) : Function<List<WKRemind>, CompletableSource> {
        /**
         * Types that are not in the cache are ignored, yet the unchanged list is still written
         * back to the device.
         */
        override fun apply(cache: List<WKRemind>): CompletableSource {
            val filterReminds = ArrayList<WKRemind>()
            for (remind in cache) {
                // Keep only reminds whose type is not one of the deleted types
                if (customTypes.none { remind.type == it }) {
                    filterReminds.add(remind)
                }
            }
            return owner.setReminds(filterReminds)
        }
    }
}

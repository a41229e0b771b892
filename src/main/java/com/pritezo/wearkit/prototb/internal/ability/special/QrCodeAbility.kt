/*
 * Synchronizes QR code contents between a caller's key-to-content map and the watch, using a local
 * QrCodeCache to recover text, since each device status item carries only a type, a name and a
 * hash. Both public calls first fetch the device's status list through requestStatuses.
 * applyStatus passes that list to QrSyncPlanner to get WriteOps, sends the unmatched ops one after
 * another and records each op in the cache. getStatus maps the list back to keys and looks up each
 * content in the cache. Subclasses supply the key/type mapping, and a fresh cache is created for
 * each subscription.
 */
package com.pritezo.wearkit.prototb.internal.ability.special

import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.DeviceItem
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.WriteOp
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.buildDesiredMap
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.contentHash
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.isCustomType
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.planWriteOps
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.resolveKey
import com.pritezo.wearkit.prototb.internal.ability.special.QrSyncPlanner.resolveName
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._CommonIntRequest
import com.pritezo.wearkit.prototb.internal.pb._QrCodeSet
import com.pritezo.wearkit.prototb.internal.pb._QrCodeStatusList
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * type is sent in every status request and passed to buildDesiredMap, and cacheFileName is handed
 * to each QrCodeCache this class creates.
 */
internal abstract class QrCodeAbility(
    protected val connector: PbConnector,
    private val cacheFileName: String,
    private val type: Int,
) {
    /**
     * Both mappings are passed to QrSyncPlanner as function references, so the planner's choices
     * about which device entries belong to which caller key rest on these subclass
     * implementations.
     */
    protected abstract fun wkKeyToType(key: String): Int?

    protected abstract fun typeToWKKey(type: Int): String?

    fun applyStatus(status: Map<String, String>): Completable {
        // defer builds the cache and starts the status request anew on every subscription rather
        // than once at call time.
        return Completable.defer {
            val cache = createCache()
            requestStatuses()
                .observeOn(Schedulers.io())
                .flatMapCompletable { deviceItems ->
                    val desired = buildDesiredMap(status, deviceItems, type, ::typeToWKKey, ::wkKeyToType)
                    val plans = planWriteOps(desired, deviceItems, ::typeToWKKey)
                    val completables = mutableListOf<Completable>()
                    plans.forEach { op ->
                        if (op.alreadyMatched) {
                            updateCache(cache, op)
                        } else {
                            Timber.tag(TAG).i(
                                "set qr type=0x%04x name=%s hash=%d len=%d",
                                op.type, op.name, contentHash(op.content), op.content.length
                            )
                            sendQrCodeSet(op)
                                .observeOn(Schedulers.io())
                                .doOnComplete { updateCache(cache, op) }
                                .also { completables.add(it) }
                        }
                    }
                    if (completables.isNotEmpty()) {
                        // concat sends the ops strictly in order and stops at the first error, so
                        // ops after a failed one are neither sent nor cached.
                        Completable.concat(completables)
                    } else {
                        Completable.complete()
                    }.doFinally {
                        cache.flush()
                    }
                }
        }
    }

    fun getStatus(): Single<FixedHashMap<String, String>> {
        return Single.defer {
            val cache = createCache()
            requestStatuses()
                .observeOn(Schedulers.io())
                .map { deviceItems ->
                    Timber.tag(TAG).i("get qr status: %s", deviceItems)
                    val map = FixedHashMap<String, String>()
                    deviceItems.forEach { item ->
                        val key = resolveKey(item.type, item.name, ::typeToWKKey)
                        if (key == null) {
                            Timber.tag(TAG).w("unknown qr type=0x%04x, skip", item.type)
                            return@forEach
                        }
                        // The device reports only the hash, so the text comes from the cache entry
                        // that applyStatus stored under the same type, name and contentHash.
                        val content = cache.getContent(item.type, item.name, item.hash)
                        map.putUnLimit(key, content)
                    }
                    map
                }
        }
    }

    protected open fun createCache(): QrCodeCache {
        val address = connector.device?.address ?: ""
        return QrCodeCache(connector.application, address, cacheFileName)
    }

    /**
     * Drops the cached entry for a delete operation, otherwise stores the content with its hash.
     */
    private fun updateCache(cache: QrCodeCache, op: WriteOp) {
        if (op.isCustomEmpty) {
            cache.remove(op.type, op.name)
            return
        }
        cache.putEntry(op.type, op.name, contentHash(op.content), op.content)
    }

    protected open fun requestStatuses(): Single<List<DeviceItem>> {
        val requestPayload = _CommonIntRequest.newBuilder()
            .setValue(type)
            .build()
            .toByteArray()
        // The request payload carries this ability's type, and the reply is decoded as a
        // _QrCodeStatusList whose names are normalized through resolveName.
        return connector.requestPacket(ProtocolPacket(2, 106, requestPayload))
            .map { packet ->
                val list = _QrCodeStatusList.parseFrom(packet.data)
                list.itemsList.map { item ->
                    DeviceItem(
                        type = item.type,
                        name = resolveName(item.type, item.name),
                        hash = item.hash
                    )
                }
            }
    }

    protected open fun sendQrCodeSet(op: WriteOp): Completable {
        val builder = _QrCodeSet.newBuilder()
            .setType(op.type)
            .setHash(contentHash(op.content))
            .setContent(op.content)
        // A name is attached only for custom types; for any other type the name field is left
        // unset.
        if (isCustomType(op.type)) {
            builder.setName(op.name)
        }
        return connector.sendPacketWithTimeout(
            ProtocolPacket(
                cmd = 2,
                key = 105,
                data = builder.build().toByteArray()
            )
        )
    }

    internal companion object {
        private const val TAG = "Pb#QrCodeAbility"

        fun keyToType(content: String): Int = contentHash(content)

        /**
         * The type fills the bits above the low byte and 100 goes in the low byte; for example,
         * type 1 gives 256 or 100 = 356.
         */
        fun buildKey(type: Int): Int = (type shl 8) or 100

        fun isValidType(type: Int) = isCustomType(type)
    }
}

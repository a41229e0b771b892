/*
 * Reads, writes and deletes reminders on a connected device, choosing one of two paths on every
 * call from the ADVANCED_REMIND feature flag in the device info. On the advanced path each remind
 * is encoded into its own byte packet for PacketSender, and the list is read back through
 * ReminderListOperation. Otherwise only Sedentary and DrinkWater exist, and they map to
 * FcSedentaryConfig and FcDrinkWaterConfig sent through ConfigFeature. The customRemindIds cache
 * tracks the custom ids last known to be on the device: requestReminds refreshes it, successful
 * adds, deletes and sets update it, and setReminds reads it to decide what to delete. The
 * companion maps remind types to their one-byte codes and back.
 */
package com.pritezo.fitcloud.sdk.internal.ability.base

import com.pritezo.fitcloud.sdk.apis.ability.base.FcRemindAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.internal.impl.operation.ReminderListOperation
import com.pritezo.fitcloud.sdk.model.FcRemind
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcDrinkWaterConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcSedentaryConfig
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.wearkit.base.model.config.TimeRangeConfig
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber

/**
 * Holds no device state of its own beyond customRemindIds; every capability answer is read fresh
 * from configFeature at call time, so results follow the latest device info and settings.
 */
internal class RemindAbilityImpl(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
) : FcRemindAbility {

    /**
     * Null means no custom ids are known, for example before the first requestReminds or after an
     * empty list was set. Writes happen only in success callbacks, so a failed command leaves the
     * previous value.
     */
    private var customRemindIds: Set<Int>? = null

    /**
     * Add or update reminds. With feature 536 they are written with the remind command,
     * otherwise only sedentary and drink water reminds are written as configs.
     */
    override fun addOrUpdateRemind(vararg reminds: FcRemind): Completable {
        return if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ADVANCED_REMIND)) {
            // flatMapCompletable subscribes to each remind's send as items arrive and does not
            // wait for the previous one. It completes only after every send completes, and the
            // first error ends the whole call.
            Observable.fromIterable(reminds.asIterable())
                .flatMapCompletable {
                    // Types the device does not report as supported are skipped silently rather
                    // than failing the batch.
                    if (!isSupportType(it.type::class.java)) {
                        return@flatMapCompletable Completable.complete()
                    }
                    // Name and note are cut to 30 and 60 UTF-8 bytes by byte count, so a
                    // multi-byte character at the limit can be split.
                    val nameByte = it.name.toByteArray(Charsets.UTF_8)
                    val nameLength = nameByte.size.coerceAtMost(30)
                    val noteByte = it.note.toByteArray(Charsets.UTF_8)
                    val noteLength = noteByte.size.coerceAtMost(60)
                    // The count is written to a single byte at index 17. Each time takes two bytes
                    // in the payload.
                    val timeCount = it.times.size
                    //求取指令总长度
                    val dataLength = (20
                            + timeCount * 2
                            + nameLength
                            + noteLength)
                    // The layout is 18 fixed bytes, then the times, then a name length byte with
                    // the name, then a note length byte with the note. The 20 is those 18 bytes
                    // plus the two length bytes. Example: two times, name "Hi" and an empty note
                    // give 20 + 4 + 2 + 0 = 26 bytes, and bytes 1 and 2 then hold 23.
                    val data = ByteArray(dataLength).apply {
                        // typeToCode throws for a Custom id outside 0 to 155, and that error
                        // surfaces as this Completable's error.
                        this[0] = typeToCode(it.type).toByte()
                        //这里从dataLength中减去3(Type长1,Data长度长2)是将长度的含义改为后续所有数据的长度
                        this[1] = ((dataLength - 3) shr 8 and 0xFF).toByte()
                        this[2] = (dataLength - 3 and 0xFF).toByte()
                        // Every 16-bit value below (start, end, interval, dnd range, times) is
                        // written big-endian, high byte first.
                        this[3] = (if (it.isEnabled) 1 else 0).toByte()
                        this[4] = it.repeat.toByte()
                        this[5] = (if (it.mode == FcRemind.Mode.TIMES) 1 else 0).toByte()
                        this[6] = (it.start shr 8 and 0xFF).toByte()                 //高位在前
                        this[7] = (it.start and 0xFF).toByte()                     //低位在后
                        this[8] = (it.end shr 8 and 0xFF).toByte()
                        this[9] = (it.end and 0xFF).toByte()
                        this[10] = (it.interval shr 8 and 0xFF).toByte()
                        this[11] = (it.interval and 0xFF).toByte()
                        this[12] = (if (it.dnd.isEnabled) 1 else 0).toByte()
                        this[13] = (it.dnd.start shr 8 and 0xFF).toByte()
                        this[14] = (it.dnd.start and 0xFF).toByte()
                        this[15] = (it.dnd.end shr 8 and 0xFF).toByte()
                        this[16] = (it.dnd.end and 0xFF).toByte()
                        this[17] = timeCount.toByte()
                        var index = 18
                        for (i in 0 until timeCount) {
                            this[index++] = (it.times[i] shr 8 and 0xFF).toByte()            //高位在前
                            this[index++] = (it.times[i] and 0xFF).toByte()                 //低位在后
                        }
                        // index now points just past the last time entry, so the name length byte
                        // follows the times directly.
                        this[index++] = nameLength.toByte()
                        System.arraycopy(nameByte, 0, this, index, nameLength)
                        index += nameLength
                        // The note length byte and the note fill the array exactly to dataLength,
                        // so no bytes are left over at the end.
                        this[index++] = noteLength.toByte()
                        System.arraycopy(noteByte, 0, this, index, noteLength)
                    }
                    PacketSender.send(2.toByte(), (-38).toByte(), data, connector)
                }.doOnComplete {
                    // withReminds adds the custom ids of this call to the cache; built-in types
                    // are not tracked.
                    customRemindIds = withReminds(customRemindIds, reminds)
                }
        } else {
            // Without the advanced feature only the two config-backed types can be written; any
            // other type completes without sending anything.
            Observable.fromIterable(reminds.asIterable())
                .flatMapCompletable {
                    when (it.type) {
                        FcRemind.Type.Sedentary -> {
                            writeSedentaryConfig(it)
                        }
                        FcRemind.Type.DrinkWater -> {
                            writeDrinkWaterConfig(it)
                        }
                        else -> {
                            Completable.complete()
                        }
                    }
                }
        }
    }

    /**
     * Without feature 536 this completes at once without sending anything and without touching the
     * cache.
     */
    override fun deleteRemind(vararg types: FcRemind.Type.Custom): Completable {
        return if (isUnSupportFeature(configFeature.deviceInfo, 536)) {
            Completable.complete()
        } else {
            // The payload is [1, count, code...]. Example: Custom(3) and Custom(7) give [1, 2,
            // 103, 107]. The count is a single byte.
            val data = ByteArray(types.size + 2).apply {
                this[0] = 1
                this[1] = types.size.toByte()
                types.forEachIndexed { index, type ->
                    this[index + 2] = typeToCode(type).toByte()
                }
            }
            PacketSender.send(2.toByte(), (-33).toByte(), data, connector)
                .doOnComplete {
                    // Removes the deleted ids from the cache; a cache that is null or empty stays
                    // null.
                    customRemindIds = withoutTypes(customRemindIds, types)
                }
        }
    }

    /**
     * Reads the dnd mode value from settings. isSupportType also treats a value above zero as
     * support for Custom reminds.
     */
    override val customRemindMaxNumber: Int
        get() = configFeature.settings.getDndMode()

    /**
     * field is a bit index into the mode value on the advanced path. Example: field 3 tests mask 1
     * shl 3 = 8. On the other path it is matched against fixed field numbers.
     */
    override fun isSupportField(type: Class<out FcRemind.Type>, field: Int): Boolean {
        // Only concrete subclasses can be matched below, so passing the base class itself is
        // rejected.
        if (type === FcRemind.Type::class.java) {
            throw IllegalArgumentException("Must be FcRemind.Type sub class")
        }
        return if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ADVANCED_REMIND)) {
            val mode = when (type) {
                FcRemind.Type.Sedentary::class.java -> configFeature.settings.getWeatherMode()
                FcRemind.Type.DrinkWater::class.java -> configFeature.settings.getSportMode()
                FcRemind.Type.TakeMedicine::class.java -> configFeature.settings.getHeartRateMode()
                FcRemind.Type.Custom::class.java -> configFeature.settings.getSleepMode()
                else -> null
            }
            // A null mode (unknown type or unset setting) reports the field as unsupported.
            if (mode != null) FlagUtil.isFlagEnabled(mode, 1 shl field) else false
        } else {
            // Sedentary reports fields 1 and 5, plus field 2 when SEDENTARY_CONFIG_INTERVAL is
            // supported. DrinkWater reports fields 1 and 2.
            when (type) {
                FcRemind.Type.Sedentary::class.java -> {
                    val hasTimeDefine =
                        configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SEDENTARY_CONFIG_INTERVAL)
                    when (field) {
                        1 -> true
                        5 -> true
                        2 -> hasTimeDefine
                        else -> false
                    }
                }
                FcRemind.Type.DrinkWater::class.java -> {
                    when (field) {
                        1 -> true
                        2 -> true
                        else -> false
                    }
                }
                else -> {
                    false
                }
            }
        }
    }

    override fun isSupportType(type: Class<out FcRemind.Type>): Boolean {
        if (type === FcRemind.Type::class.java) {
            throw IllegalArgumentException("Must be FcRemind.Type sub class")
        }
        // Support for each built-in type comes from whether the matching settings mode is
        // non-null. Custom needs the dnd mode value above zero.
        return if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ADVANCED_REMIND)) {
            val bool = when (type) {
                FcRemind.Type.Sedentary::class.java -> {
                    configFeature.settings.getWeatherMode() != null
                }
                FcRemind.Type.DrinkWater::class.java -> {
                    configFeature.settings.getSportMode() != null
                }
                FcRemind.Type.TakeMedicine::class.java -> {
                    configFeature.settings.getHeartRateMode() != null
                }
                FcRemind.Type.Custom::class.java -> {
                    configFeature.settings.getDndMode() > 0
                }
                else -> {
                    false
                }
            }
            // For the two listed project values, Sedentary and DrinkWater count as supported
            // whatever the settings say. Other types still use bool.
            val project = configFeature.deviceInfo.project
            // 这两个项目的久坐和喝水提醒始终视为支持
            val support = if (project == "000000008004" || project == "00000000809A") {
                (type == FcRemind.Type.Sedentary::class.java || type == FcRemind.Type.DrinkWater::class.java) || bool
            } else {
                bool
            }
            Timber.i("isSupportType ${type.name} $support, project:$project")
            support
        } else {
            when (type) {
                FcRemind.Type.Sedentary::class.java -> {
                    true
                }
                FcRemind.Type.DrinkWater::class.java -> {
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    /**
     * The result is an Optional holding null when the type is unsupported or not found, not an
     * error.
     */
    override fun requestRemind(type: FcRemind.Type): Single<Optional<FcRemind>> {
        return if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ADVANCED_REMIND)) {
            if (isSupportType(type::class.java)) {
                // Fetches the whole list from the device and picks the first entry whose type is
                // equal to the requested one; this also refreshes the custom id cache.
                requestReminds().map(FindRemindByType(type))
            } else {
                Single.just(Optional(null))
            }
        } else {
            // Without the advanced feature, Sedentary and DrinkWater are built from the cached
            // configs in configFeature without any device round trip.
            when (type) {
                FcRemind.Type.Sedentary -> {
                    Single.just(Optional(createSedentaryRemind()))
                }
                FcRemind.Type.DrinkWater -> {
                    Single.just(Optional(createDrinkWaterRemind()))
                }
                else -> {
                    Single.just(Optional(null))
                }
            }
        }
    }

    override fun requestReminds(): Single<List<FcRemind>> {
        return if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ADVANCED_REMIND)) {
            // The operation must emit exactly one list; singleOrError turns an empty or multi-item
            // stream into an error. The emitted list replaces the cache.
            connector.operation(ReminderListOperation()).singleOrError()
                .doOnSuccess { customRemindIds = customIdsOf(it) }
        } else {
            Single.just(
                listOf(createSedentaryRemind(), createDrinkWaterRemind())
            )
        }
    }

    override fun setReminds(newReminds: List<FcRemind>?): Completable {
        return if (configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ADVANCED_REMIND)) {
            // defer reads customRemindIds at subscription time, so a requestReminds that completes
            // before subscribing is taken into account.
            Completable.defer {
                // Starts from a copy of every cached custom id, then removes the ones being kept;
                // whatever remains is deleted.
                val deviceCustomIds = this.customRemindIds?.toHashSet() ?: HashSet()
                // remove newReminds from device.
                if (newReminds != null && newReminds.isNotEmpty()) {
                    newReminds.forEach {
                        if (it.type is FcRemind.Type.Custom) {
                            deviceCustomIds.remove(it.type.id)
                        }
                    }
                }
                // Example: cache {1, 2, 3} and new reminds Custom(2) and Sedentary delete
                // Custom(1) and Custom(3). Then both reminds are written, and the cache becomes
                // {2}.
                val deletes = if (deviceCustomIds.isEmpty()) {
                    Completable.complete()
                } else {
                    val types = deviceCustomIds.map { FcRemind.Type.Custom(it) }.toTypedArray()
                    deleteRemind(*types)
                }
                val updates = if (newReminds != null && newReminds.isNotEmpty()) {
                    val reminds = newReminds.toTypedArray()
                    addOrUpdateRemind(*reminds)
                } else {
                    Completable.complete()
                }
                // Deletes run before updates, so an id that is deleted and re-added in one call
                // cannot be removed after it was written.
                deletes.andThen(updates)
                    .doOnComplete {
                        // Replaces the cache with exactly the new custom ids; null or empty input
                        // clears it to null.
                        this.customRemindIds = customIdsOf(newReminds)
                    }
            }
        } else {
            // On this path nothing is deleted; a null or empty list completes without writing.
            if (newReminds != null && newReminds.isNotEmpty()) {
                val reminds = newReminds.toTypedArray()
                addOrUpdateRemind(*reminds)
            } else {
                Completable.complete()
            }
        }
    }

    /**
     * Builds the remind from the stored sedentary config; the dnd range is fixed at 720 to 840 and
     * only its enabled flag comes from the config.
     */
    private fun createSedentaryRemind(): FcRemind {
        val config = configFeature.sedentaryConfig
        return FcRemind(FcRemind.Type.Sedentary).apply {
            isEnabled = config.isEnabled
            dnd = TimeRangeConfig(config.isDNDEnabled, 720, 840)
            start = config.start
            end = config.end
            interval = config.interval
        }
    }

    /**
     * The dnd range and other remind fields keep FcRemind's defaults, since the drink water config
     * carries only enable, range and interval.
     */
    private fun createDrinkWaterRemind(): FcRemind {
        val config = configFeature.drinkWaterConfig
        return FcRemind(FcRemind.Type.DrinkWater).apply {
            isEnabled = config.isEnabled
            start = config.start
            end = config.end
            interval = config.interval
        }
    }

    /**
     * Only enable, start, end, interval and the dnd enabled flag are carried over; the dnd range
     * and any times are dropped.
     */
    private fun writeSedentaryConfig(remind: FcRemind): Completable {
        val config = FcSedentaryConfig.Builder()
            .setEnabled(remind.isEnabled)
            .setStart(remind.start)
            .setEnd(remind.end)
            .setInterval(remind.interval)
            .setDNDEnabled(remind.dnd.isEnabled).create()
        // The 39 selects the sedentary config when sending; it must match the config type built
        // above.
        return configFeature.sendConfig(39.toByte(), config)
    }

    private fun writeDrinkWaterConfig(remind: FcRemind): Completable {
        val config = FcDrinkWaterConfig.Builder()
            .setEnabled(remind.isEnabled)
            .setStart(remind.start)
            .setEnd(remind.end)
            .setInterval(remind.interval).create()
        // The 42 selects the drink water config when sending, paired with the config built above.
        return configFeature.sendConfig(42.toByte(), config)
    }

    /**
     * Matches with equals on the type, so two Custom types match only when equals on them holds.
     */
    private class FindRemindByType(private val type: FcRemind.Type) :
        Function<List<FcRemind>, Optional<FcRemind>> {

        override fun apply(reminds: List<FcRemind>): Optional<FcRemind> {
            return Optional(
                reminds.find {
                    it.type == type
                }
            )
        }
    }

    companion object {

        const val SEDENTARY_TYPE = 0
        const val DRINK_WATER_TYPE = 1
        const val TAKE_MEDICINE_TYPE = 2
        const val CUSTOM_TYPE_OFFSET = 100

        /**
         * Built-in types map to 0, 1 and 2. Custom ids are shifted by 100 so they fit one unsigned
         * byte: id 5 becomes 105, while id 156 (256) or any negative id throws.
         */
        fun typeToCode(type: FcRemind.Type): Int {
            return when (type) {
                FcRemind.Type.Sedentary -> SEDENTARY_TYPE
                FcRemind.Type.DrinkWater -> DRINK_WATER_TYPE
                FcRemind.Type.TakeMedicine -> TAKE_MEDICINE_TYPE
                is FcRemind.Type.Custom -> {
                    val code = type.id + CUSTOM_TYPE_OFFSET
                    if (code <= 255 && code >= CUSTOM_TYPE_OFFSET) {
                        code
                    } else {
                        throw IllegalArgumentException("FcRemind.Type.Custom id must in [0,155]")
                    }
                }
            }
        }

        /**
         * Inverse of typeToCode: 105 gives Custom(5), and codes 3 to 99 give null. Codes above 255
         * are not rejected here.
         */
        fun typeFromCode(code: Int): FcRemind.Type? {
            return when (code) {
                SEDENTARY_TYPE -> FcRemind.Type.Sedentary
                DRINK_WATER_TYPE -> FcRemind.Type.DrinkWater
                TAKE_MEDICINE_TYPE -> FcRemind.Type.TakeMedicine
                else -> {
                    if (code >= CUSTOM_TYPE_OFFSET) {
                        FcRemind.Type.Custom(code - CUSTOM_TYPE_OFFSET)
                    } else {
                        null
                    }
                }
            }
        }

        /**
         * Returns null for a null or empty list. A list with no Custom entries returns an empty
         * set, not null.
         */
        fun customIdsOf(reminders: List<FcRemind>?): Set<Int>? {
            return if (reminders == null || reminders.isEmpty()) {
                null
            } else {
                val set = HashSet<Int>(reminders.size)
                reminders.forEach { remind ->
                    if (remind.type is FcRemind.Type.Custom) {
                        set.add(remind.type.id)
                    }
                }
                set
            }
        }

        /**
         * Returns a new set and leaves souce unchanged. Ids not present are ignored.
         */
        fun withoutTypes(souce: Set<Int>?, types: Array<out FcRemind.Type.Custom>): Set<Int>? {
            return if (souce.isNullOrEmpty()) {
                null
            } else {
                val set = HashSet(souce)
                types.forEach { type ->
                    set.remove(type.id)
                }
                set
            }
        }

        fun withReminds(souce: Set<Int>?, reminds: Array<out FcRemind>): Set<Int>? {
            return if (reminds.isEmpty()) {
                null
            } else {
                // Copies souce so the cached set is never modified in place, then adds each Custom
                // id; built-in types are ignored.
                val set = souce?.toHashSet() ?: HashSet()
                reminds.forEach { remind ->
                    if (remind.type is FcRemind.Type.Custom) {
                        set.add(remind.type.id)
                    }
                }
                set
            }
        }
    }
}

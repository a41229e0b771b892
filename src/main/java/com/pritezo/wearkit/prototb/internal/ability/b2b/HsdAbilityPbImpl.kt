/*
 * Implements the HsdAbility interface on top of PbConnector by sending protobuf payloads in
 * ProtocolPackets that all use command 2 with a separate key per feature. Every public method
 * first checks a support flag from compat, which reads bits of the device's ability value. It
 * fails with WKUnsupportedException when the bit is clear. List settings (parental control, tasks,
 * habits, game ranking trends) go out through PacketEncoder classes whose sliceBytes turns an
 * index range of items into one message. Replies that arrive in several packets are joined by
 * decoders, and the Function objects below map the joined messages to model objects. Task and
 * habit ids outside the slot range are reassigned to free slots and written back into the caller's
 * objects.
 */
package com.pritezo.wearkit.prototb.internal.ability.b2b

import android.util.SparseArray
import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.b2b.HsdClassRoomMode
import com.pritezo.wearkit.apis.model.b2b.HsdGameRankingTrend
import com.pritezo.wearkit.apis.model.b2b.HsdGameRecord
import com.pritezo.wearkit.apis.model.b2b.HsdHabit
import com.pritezo.wearkit.apis.model.b2b.HsdParentalControl
import com.pritezo.wearkit.apis.model.b2b.HsdParentalMode
import com.pritezo.wearkit.apis.model.b2b.HsdTask
import com.pritezo.wearkit.apis.model.b2b.HsdUsageInfo
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.isAbilityFlagSet
import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation.PacketEncoder
import com.pritezo.wearkit.prototb.internal.operation.CommonResponseOperation
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation.PacketDecoder
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation.SparsePacketDecoder
import com.pritezo.wearkit.prototb.internal.operation.TimedPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._CommonIntRequest
import com.pritezo.wearkit.prototb.internal.pb._HsdClassRoomMode
import com.pritezo.wearkit.prototb.internal.pb._HsdGameRankingTrend
import com.pritezo.wearkit.prototb.internal.pb._HsdGameRankingTrendList
import com.pritezo.wearkit.prototb.internal.pb._HsdGameRecordList
import com.pritezo.wearkit.prototb.internal.pb._HsdHabit
import com.pritezo.wearkit.prototb.internal.pb._HsdHabitList
import com.pritezo.wearkit.prototb.internal.pb._HsdIce
import com.pritezo.wearkit.prototb.internal.pb._HsdParentalControl
import com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlItem
import com.pritezo.wearkit.prototb.internal.pb._HsdParentalControlPeriod
import com.pritezo.wearkit.prototb.internal.pb._HsdTask
import com.pritezo.wearkit.prototb.internal.pb._HsdTaskExchangeResult
import com.pritezo.wearkit.prototb.internal.pb._HsdTaskInfo
import com.pritezo.wearkit.prototb.internal.pb._HsdUsageInfoList
import com.pritezo.wearkit.prototb.internal.requestOperation
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.requestTimedOperation
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber

/**
 * Keeps no state apart from the connector. Every support check goes through compat, so it reflects
 * whatever device info the connector returns at that moment.
 */
internal class HsdAbilityPbImpl(private val connector: PbConnector) : HsdAbility {

    /**
     * Each property is a getter that calls getDeviceInfo() on every access, so nothing is cached.
     * The number passed to isAbilityFlagSet is the bit index tested for that feature.
     */
    override val compat: HsdAbility.Compat = object : HsdAbility.Compat {
        override val isSupportParentalControl: Boolean
            get() {
                return connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(29)
            }
        override val parentalControlMaxPeriodNumber: Int
            get() {
                // The per-item period limit equals MAX_ITEMS (10) when the parental control bit is
                // set and 0 otherwise. With 0, setParentalControl would reject any item that has a
                // period, but setParentalControl already fails earlier on the support check.
                return if (isSupportParentalControl) MAX_ITEMS else 0
            }
        override val isSupportParentalMode: Boolean
            get() = false
        override val isSupportClassRoomMode: Boolean
            get() = connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(CLASS_ROOM_ABILITY_BIT)
        // Repeat support is not tested separately. It follows the class-room bit.
        override val isSupportClassRoomModeRepeat: Boolean
            get() = isSupportClassRoomMode
        override val isSupportUsageInfo: Boolean
            get() {
                return connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(33)
            }
        override val isSupportGame: Boolean
            get() = connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(34)
        override val isSupportIce: Boolean
            get() = connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(28)
        // Serves as both the support check and the id range for tasks: callers test for a value
        // above 0, and buildTaskPackets accepts ids 0 until this value.
        override val taskMaxNumber: Int
            get() {
                return if (connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(31)) {
                    MAX_ITEMS
                } else {
                    0
                }
            }
        // Works like taskMaxNumber, with the habit bit. buildHabitPackets uses it as the slot
        // count.
        override val habitMaxNumber: Int
            get() {
                return if (connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(HABIT_ABILITY_BIT)) {
                    MAX_ITEMS
                } else {
                    0
                }
            }
    }

    override fun setParentalMode(mode: HsdParentalMode): Completable {
        // The error is returned through the Completable rather than thrown, so callers see it only
        // when they subscribe.
        return Completable.error(WKUnsupportedException())
    }

    override fun requestParentalMode(): Single<HsdParentalMode> {
        return Single.error(WKUnsupportedException())
    }

    override fun setParentalControl(control: HsdParentalControl): Completable {
        // defer delays the support check and validation until subscription, so each subscription
        // reads the device info as it is at that moment.
        return Completable.defer {
            if (compat.isSupportParentalControl) {
                // Rejects duplicate ids before anything is sent. For example, ids [1, 2, 1] give a
                // list of size 3 but a set of size 2, so the call fails.
                val repeatValues = control.items.map { it.id }
                if (repeatValues.size != repeatValues.toSet().size) {
                    return@defer Completable.error(IllegalArgumentException("Duplicate parental mode item id"))
                }
                val maxPeriodCount = compat.parentalControlMaxPeriodNumber
                // Only the first item with too many periods is reported, and the whole call fails
                // without sending. For example, an item with 11 periods against a limit of 10
                // fails.
                control.items.find { it.periods.size > maxPeriodCount }?.let {
                    return@defer Completable.error(
                        IllegalArgumentException(
                            "Parental control item ${it.id} has ${it.periods.size} periods" +
                                    ", max is $maxPeriodCount"
                        )
                    )
                }

                // Item order is kept. The number of items is not limited here;
                // ParentalControlPacket splits the list into chunks of
                // PARENTAL_CONTROL_PACKET_SIZE items.
                val itemPackets = control.items.map { item ->
                    val builder = _HsdParentalControlItem.newBuilder().apply {
                        setId(item.id)
                        setIsEnabled(item.isEnabled)
                        setMode(item.mode)
                        //periods
                        item.periods.forEach { period ->
                            addPeriods(
                                _HsdParentalControlPeriod.newBuilder().apply {
                                    setStart(period.start)
                                    setEnd(period.end)
                                    setRepeat(period.repeat)
                                }.build()
                            )
                        }
                    }
                    builder.build()
                }

                // CommonResponseOperation drives the chunked send. The Completable completes or
                // fails according to that operation's outcome.
                sendOperationCompletable(
                    connector,
                    CommonResponseOperation(ParentalControlPacket(control.isEnabled, itemPackets))
                )
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun requestParentalControl(): Single<HsdParentalControl> {
        return Single.defer {
            if (compat.isSupportParentalControl) {
                // The request has no payload. The reply may span several packets, which
                // ParentalControlDecoder joins into one message before ParentalControlMapper
                // converts it.
                val packet = ProtocolPacket(2, 90)
                requestOperation(connector, DecodingPacketOperation(packet, ParentalControlDecoder()))
                    .map(ParentalControlMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun setClassRoomMode(mode: HsdClassRoomMode): Completable {
        return Completable.defer {
            if (compat.isSupportClassRoomMode) {
                // Class-room mode goes out as one unchunked packet with key 93, since it is a
                // single record.
                val packet = ProtocolPacket(
                    2, 93,
                    _HsdClassRoomMode.newBuilder().apply {
                        setIsEnabled(mode.isEnabled)
                        setStart(mode.start)
                        setEnd(mode.end)
                        setRepeat(mode.repeat)
                    }.build().toByteArray()
                )
                sendPacketWithTimeout(connector, packet)
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun requestClassRoomMode(): Single<HsdClassRoomMode> {
        return Single.defer {
            if (compat.isSupportClassRoomMode) {
                val packet = ProtocolPacket(2, 92)
                // Expects a single reply packet. ClassRoomModeMapper parses its data directly, so
                // a multi-packet reply is not handled on this path.
                requestPacket(connector, packet)
                    .map(ClassRoomModeMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestAppUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return Single.defer {
            if (compat.isSupportUsageInfo) {
                // App usage (key 99) and game usage (key 100) share UsageInfoDecoder. The result
                // holds one inner list per reply packet, ordered by packet index.
                val packet = ProtocolPacket(2, 99)
                requestOperation(connector, DecodingPacketOperation(packet, UsageInfoDecoder()))
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestGameUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return Single.defer {
            if (compat.isSupportUsageInfo) {
                val packet = ProtocolPacket(2, 100)
                // A new decoder is created for each request, so each request gets its own cache.
                requestOperation(connector, DecodingPacketOperation(packet, UsageInfoDecoder()))
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun resetUsageInfo(): Completable {
        return Completable.defer {
            if (compat.isSupportUsageInfo) {
                // Reset has no payload and waits only for the send to complete, with a timeout.
                val packet = ProtocolPacket(2, 101)
                sendPacketWithTimeout(connector, packet)
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setIceLabels(labels: List<String>): Completable {
        return Completable.defer {
            if (compat.isSupportIce) {
                val ice = _HsdIce.newBuilder().apply {
                    // At most the first 3 labels are sent. Each label is cut to 63 bytes, and a
                    // null result from substringMaxBytes becomes an empty string.
                    labels?.take(3)?.forEach {
                        addLabels(it.substringMaxBytes(63) ?: "")
                    }
                }.build()
                val packet = ProtocolPacket(2, 89, ice.toByteArray())
                sendPacketWithTimeout(connector, packet)
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setGameRankingTrends(trends: List<HsdGameRankingTrend>): Completable {
        return Completable.defer {
            if (compat.isSupportGame) {
                // Trends keep their input order. An empty list still goes through
                // GameRankingTrendsPacket with totalLength 0.
                val list = trends.map {
                    _HsdGameRankingTrend.newBuilder().apply {
                        setGameType(it.gameType)
                        setRanking(it.ranking)
                        setTrend(it.trend)
                    }.build()
                }
                sendOperationCompletable(connector, CommonResponseOperation(GameRankingTrendsPacket(list)))
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun requestGameHighestRecords(gameType: Int): Single<List<HsdGameRecord>> {
        return Single.defer {
            if (compat.isSupportGame) {
                // The game type is wrapped in _CommonIntRequest as the payload for key 102. The
                // single reply is parsed by GameRecordListMapper.
                val packet = ProtocolPacket(
                    2, 102,
                    _CommonIntRequest.newBuilder().apply {
                        setValue(gameType)
                    }.build().toByteArray()
                )
                requestPacket(connector, packet)
                    .map(GameRecordListMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestTasks(): Single<Pair<Int, List<HsdTask>>> {
        return Single.defer {
            // Task support is tested through taskMaxNumber being above 0, because compat has no
            // separate task flag.
            if (compat.taskMaxNumber > 0) {
                val packet = ProtocolPacket(2, 94)
                requestOperation(connector, DecodingPacketOperation(packet, TaskInfoDecoder()))
                    .map(TaskInfoMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun exchangeTaskReward(): Single<Boolean> {
        return Single.defer {
            if (compat.taskMaxNumber > 0) {
                val packet = ProtocolPacket(2, 96)
                // The exchange uses a timed operation with a 10000 ms timeout. TaskRewardMapper
                // reduces the reply to its success flag.
                requestTimedOperation(connector, TimedPacketOperation(packet, timeout = 10000L))
                    .map(TaskRewardMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun setTasks(totalCoins: Int, tasks: List<HsdTask>): Completable {
        return Completable.defer {
            if (compat.taskMaxNumber > 0) {
                // buildTaskPackets runs inside defer and may set new ids on the caller's HsdTask
                // objects before the send starts.
                sendOperationCompletable(
                    connector,
                    CommonResponseOperation(TasksPacket(totalCoins, buildTaskPackets(tasks)))
                )
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    /**
     * Build protobuf objects for tasks.
     */
    private fun buildTaskPackets(tasks: List<HsdTask>?): List<_HsdTask>? {
        // Null or empty input gives null, which TasksPacket treats as zero items, so only
        // totalCoins would be encoded.
        if (tasks.isNullOrEmpty()) return null
        val max = compat.taskMaxNumber
        // Free slot ids 0 until max, in ascending order. LinkedHashSet keeps insertion order, so
        // first() always returns the lowest free id.
        val candidates = LinkedHashSet<Int>()
        repeat(max) {
            candidates.add(it)
        }
        // Tasks beyond max are dropped silently.
        val size = tasks.size.coerceAtMost(max)
        // Valid ids are reserved before any reassignment, so a new id never takes a slot claimed
        // by a later task. For example, with max 10 and ids [3, -1, 0], the free slots become {1,
        // 2, 4..9} and the -1 task gets 1.
        for (i in 0 until size) {
            if (tasks[i].id in 0 until max) {
                candidates.remove(tasks[i].id)
            }
        }
        return List(size) {
            val builder = _HsdTask.newBuilder()
            //id
            tasks[it].run {
                if (id in 0 until max) {
                    builder.setId(id)
                } else {
                    // Cannot run out: at most size tasks are used, and each in-range id removes at
                    // most one slot. So at least as many slots stay free as there are out-of-range
                    // tasks.
                    val newId = candidates.first()
                    candidates.remove(newId)
                    // Writes the assigned id back into the caller's task, so the caller's object
                    // matches what the device stores.
                    __setId(newId)
                    builder.setId(newId)
                }
            }
            //common
            tasks[it].run {
                builder.setTime(time)
                // The label is cut to 32 bytes and the description to 100 bytes. null becomes an
                // empty string, which TaskInfoMapper turns back into null on read.
                builder.setLabel(label?.substringMaxBytes(32) ?: "")
                builder.setIsEnabled(isEnabled)
                builder.setRepeat(repeat)
                builder.setType(type)
                builder.setState(state)
                builder.setCoins(coins)
                builder.setDescription(description?.substringMaxBytes(100) ?: "")
                builder.setIsTimeEnabled(isTimeEnabled)
            }
            builder.build()
        }
    }

    override fun requestHabits(): Single<List<HsdHabit>> {
        return Single.defer {
            // Habit support is tested through habitMaxNumber being above 0.
            if (compat.habitMaxNumber > 0) {
                val packet = ProtocolPacket(2, 97)
                requestOperation(connector, DecodingPacketOperation(packet, HabitListDecoder()))
                    .map(HabitListMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun setHabits(habits: List<HsdHabit>): Completable {
        return Completable.defer {
            if (compat.habitMaxNumber > 0) {
                // buildHabitPackets may change the ids of the caller's HsdHabit objects before
                // sending.
                sendOperationCompletable(
                    connector,
                    CommonResponseOperation(HabitsPacket(buildHabitPackets(habits)))
                )
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    /**
     * Build protobuf objects for habits.
     */
    private fun buildHabitPackets(habits: List<HsdHabit>?): List<_HsdHabit> {
        // Gives an empty list, unlike buildTaskPackets, which gives null. HabitsPacket then has
        // totalLength 0.
        if (habits.isNullOrEmpty()) return emptyList()
        val max = compat.habitMaxNumber
        val candidates = LinkedHashSet<Int>()
        repeat(max) {
            candidates.add(it)
        }
        // Uses the same slot scheme as buildTaskPackets: extras beyond max are dropped, in-range
        // ids are reserved first, and the rest take the lowest free slots in input order.
        val size = habits.size.coerceAtMost(max)
        for (i in 0 until size) {
            if (habits[i].id in 0 until max) {
                candidates.remove(habits[i].id)
            }
        }
        return List(size) {
            val habit = habits[it]
            //id
            val id = if (habit.id in 0 until max) {
                habit.id
            } else {
                val newId = candidates.first()
                candidates.remove(newId)
                // Writes the reassigned id back into the caller's habit.
                habit.__setId(newId)
                newId
            }
            _HsdHabit.newBuilder()
                .setId(id)
                .setType(habit.type)
                .setLabel(habit.label?.substringMaxBytes(32) ?: "")
                .setTime(habit.time)
                .setDuration(habit.duration)
                .setRepeat(habit.repeat)
                .setState(habit.state)
                .setReachGoalDays(habit.reachGoalDays)
                .setMaxReachGoalDays(habit.maxReachGoalDays)
                .setTaskDays(habit.taskDays)
                .setAssociatedFunction(habit.associatedFunction)
                .setRemindDuration(habit.remindDuration)
                .setRemindAdvance(habit.remindAdvance)
                .setLatestAchieveGoalMonth(habit.latestAchieveGoalMonth)
                .setLatestAchieveGoalDay(habit.latestAchieveGoalDay)
                .setAchieveGoalRepeat(habit.achieveGoalRepeat)
                .build()
        }
    }


    /**
     * totalLength counts items, not bytes, so the chunk operation slices by item index. Key 91 is
     * the set command, and key 90 is the request.
     */
    private class ParentalControlPacket(
        val enabled: Boolean,
        val items: List<_HsdParentalControlItem>,
    ) : PacketEncoder {

        override val cmd: Byte = 2
        override val key: Byte = 91

        override val totalLength: Int
            get() = items.size

        override val maxChunkSize: Int = PARENTAL_CONTROL_PACKET_SIZE

        /**
         * Each slice is a complete _HsdParentalControl message that repeats the enabled flag, so
         * every chunk parses on its own and the decoder can join them.
         */
        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val builder = _HsdParentalControl.newBuilder()
            builder.setIsEnabled(enabled)
            for (i in start until end) {
                builder.addItems(items[i])
            }
            val controlPacket = builder.build()
            Timber.tag(TAG).i("set parental mode:%s", controlPacket.toString())
            return controlPacket.toByteArray()
        }

    }

    /**
     * Joins reply chunks that arrive in separate packets into one _HsdParentalControl.
     */
    private class ParentalControlDecoder : SparsePacketDecoder<_HsdParentalControl>() {
        override fun parseBytes(bytes: ByteArray): _HsdParentalControl {
            return _HsdParentalControl.parseFrom(bytes)
        }

        override fun buildResult(list: SparseArray<_HsdParentalControl>): _HsdParentalControl {
            // The first chunk (key 0) supplies the enabled flag and the first items. Items from
            // the other chunks are appended in key order.
            val control = list[0]
            if (list.size() == 1) {
                Timber.tag(TAG).i("get parental mode:%s", control.toString())
                return control
            } else {
                val builder = control.toBuilder()
                // Looks up keys 1 until size(), so the keys are expected to run from 0 with no
                // gaps. An absent key is skipped by the null check.
                for (i in 1 until list.size()) {
                    list[i]?.let {
                        builder.addAllItems(it.itemsList)
                    }
                }
                val newControl = builder.build()
                Timber.tag(TAG).i("get parental mode:%s", newControl.toString())
                return newControl
            }
        }
    }

    private object ParentalControlMapper : Function<_HsdParentalControl, HsdParentalControl> {
        /**
         * Copies the fields one to one. The id, enabled flag and mode of each item, and the start,
         * end and repeat of each period, are kept unchanged.
         */
        override fun apply(t: _HsdParentalControl): HsdParentalControl {
            val isEnabled = t.isEnabled
            val items = t.itemsList.map { item ->
                val periods = item.periodsList.map {
                    HsdParentalControl.Period(it.start, it.end, it.repeat)
                }
                HsdParentalControl.Item(item.id, item.isEnabled, item.mode, periods)
            }
            return HsdParentalControl(isEnabled, items)
        }
    }


    private class UsageInfoDecoder : PacketDecoder<List<List<HsdUsageInfo>>> {
        /**
         * Maps packet index to that packet's items. The cache persists between decode calls until
         * reset() clears it.
         */
        private val cache = SparseArray<List<HsdUsageInfo>>(DEFAULT_LIST_SIZE)

        override fun decode(packet: ProtocolPacket): List<List<HsdUsageInfo>>? {
            // Each packet is parsed and stored as it arrives. Null is returned while packets are
            // still missing.
            val usageInfoList = _HsdUsageInfoList.parseFrom(packet.data)
            cache.put(packet.index, usageInfoList.itemsList.map {
                HsdUsageInfo(it.type, it.count)
            })
            // Done once the number of cached indices reaches totalLength. For example, with
            // totalLength 3 and packets arriving as 0, 2, 1, the third call returns [items0,
            // items1, items2]. An index with no entry becomes an empty list.
            if (cache.size() >= packet.totalLength) {
                val list = ArrayList<List<HsdUsageInfo>>(cache.size())
                for (i in 0 until packet.totalLength) {
                    list.add(cache[i] ?: emptyList())
                }
                return list
            }
            return null
        }

        override fun reset() {
            cache.clear()
        }

    }

    private object ClassRoomModeMapper : Function<ProtocolPacket, HsdClassRoomMode> {
        /**
         * Parses the single reply packet's data and copies the enabled flag, start, end and repeat
         * unchanged.
         */
        override fun apply(t: ProtocolPacket): HsdClassRoomMode {
            val settings = _HsdClassRoomMode.parseFrom(t.data)
            return HsdClassRoomMode(settings.isEnabled, settings.start, settings.end, settings.repeat)
        }
    }


    private object GameRecordListMapper : Function<ProtocolPacket, List<HsdGameRecord>> {
        override fun apply(t: ProtocolPacket): List<HsdGameRecord> {
            val recordList = _HsdGameRecordList.parseFrom(t.data)
            return recordList.itemsList.map {
                HsdGameRecord(
                    PbTimeUtil.secondsToDeviceMillis(it.timestamp) / 1000,/*millis to second*/
                    it.gameType, it.duration, it.score, it.level
                )
            }
        }
    }


    private object TaskRewardMapper : Function<ProtocolPacket, Boolean> {
        override fun apply(t: ProtocolPacket): Boolean {
            // Only the success flag of the reply is used.
            val packet = _HsdTaskExchangeResult.parseFrom(t.data)
            return packet.success
        }
    }

    private object TaskInfoMapper : Function<_HsdTaskInfo, Pair<Int, List<HsdTask>>> {
        /**
         * Empty labels and descriptions become null, which mirrors buildTaskPackets, where null is
         * sent as an empty string. totalCoins comes from the joined message.
         */
        override fun apply(t: _HsdTaskInfo): Pair<Int, List<HsdTask>> {
            val totalCoins = t.totalCoins
            val list = t.itemsList.map {
                HsdTask(it.id).apply {
                    time = it.time
                    label = it.label.ifEmpty { null }
                    isEnabled = it.isEnabled
                    repeat = it.repeat
                    type = it.type
                    state = it.state
                    coins = it.coins
                    description = it.description.ifEmpty { null }
                    isTimeEnabled = it.isTimeEnabled
                }
            }
            return Pair(totalCoins, list)
        }

    }

    /**
     * A null task list gives totalLength 0. Each slice repeats totalCoins, and the slices hold
     * items in chunks of TASK_PACKET_SIZE (5).
     */
    private class TasksPacket(
        private val totalCoins: Int,
        private val tasks: List<_HsdTask>? = null,
    ) : PacketEncoder {

        override val cmd: Byte = 2
        override val key: Byte = 95

        override val totalLength: Int
            get() = tasks?.size ?: 0

        override val maxChunkSize: Int = TASK_PACKET_SIZE

        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val builder = _HsdTaskInfo.newBuilder()
            builder.setTotalCoins(totalCoins)
            // The null check lets a slice carry only totalCoins when there are no tasks.
            if (tasks != null) {
                for (i in start until end) {
                    builder.addItems(tasks[i])
                }
            }
            val taskInfo = builder.build()
            Timber.tag(TAG).i("set tasks:%s", taskInfo.toString())
            return taskInfo.toByteArray()
        }
    }

    /**
     * Joins reply chunks the same way as ParentalControlDecoder. totalCoins comes from the chunk
     * with key 0, and the items of later keys are appended in order.
     */
    private class TaskInfoDecoder : SparsePacketDecoder<_HsdTaskInfo>() {
        override fun parseBytes(bytes: ByteArray): _HsdTaskInfo {
            return _HsdTaskInfo.parseFrom(bytes)
        }

        override fun buildResult(list: SparseArray<_HsdTaskInfo>): _HsdTaskInfo {
            val info = list[0]
            if (list.size() == 1) {
                Timber.tag(TAG).i("get tasks:%s", info.toString())
                return info
            } else {
                val builder = info.toBuilder()
                for (i in 1 until list.size()) {
                    list[i]?.let {
                        builder.addAllItems(it.itemsList)
                    }
                }
                val newInfo = builder.build()
                Timber.tag(TAG).i("get tasks:%s", newInfo.toString())
                return newInfo
            }
        }
    }

    /**
     * Sends trend lists with key 103 in chunks of 30 items. Each slice is a standalone
     * _HsdGameRankingTrendList.
     */
    private class GameRankingTrendsPacket(private val trends: List<_HsdGameRankingTrend>) : PacketEncoder {
        override val cmd: Byte = 2
        override val key: Byte = 103

        override val totalLength: Int
            get() = trends.size

        override val maxChunkSize: Int = 30

        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val builder = _HsdGameRankingTrendList.newBuilder()
            for (i in start until end) {
                builder.addItems(trends[i])
            }
            val list = builder.build()
            Timber.tag(TAG).i("set game ranking trends:%s", list.toString())
            return list.toByteArray()
        }
    }

    /**
     * Joins habit reply chunks. The chunk with key 0 is the base, and the items of keys 1 until
     * size() are appended, with absent keys skipped.
     */
    private class HabitListDecoder : SparsePacketDecoder<_HsdHabitList>() {
        override fun parseBytes(bytes: ByteArray): _HsdHabitList {
            return _HsdHabitList.parseFrom(bytes)
        }

        override fun buildResult(list: SparseArray<_HsdHabitList>): _HsdHabitList {
            val list0 = list[0]
            if (list.size() == 1) {
                Timber.tag(TAG).i("get habits:%s", list0.toString())
                return list0
            } else {
                val builder = list0.toBuilder()
                for (i in 1 until list.size()) {
                    list[i]?.let {
                        builder.addAllItems(it.itemsList)
                    }
                }
                val newList = builder.build()
                Timber.tag(TAG).i("get habits:%s", newList.toString())
                return newList
            }
        }
    }


    private object HabitListMapper : Function<_HsdHabitList, List<HsdHabit>> {
        /**
         * An empty label becomes null. All other fields are copied one to one onto a new HsdHabit
         * built with the item's id.
         */
        override fun apply(t: _HsdHabitList): List<HsdHabit> {
            return t.itemsList.map { item ->
                HsdHabit(item.id).apply {
                    type = item.type
                    label = item.label.ifEmpty { null }
                    time = item.time
                    duration = item.duration
                    repeat = item.repeat
                    state = item.state
                    reachGoalDays = item.reachGoalDays
                    maxReachGoalDays = item.maxReachGoalDays
                    taskDays = item.taskDays
                    associatedFunction = item.associatedFunction
                    remindDuration = item.remindDuration
                    remindAdvance = item.remindAdvance
                    latestAchieveGoalMonth = item.latestAchieveGoalMonth
                    latestAchieveGoalDay = item.latestAchieveGoalDay
                    achieveGoalRepeat = item.achieveGoalRepeat
                }
            }
        }
    }

    /**
     * Sends habits with key 98 in chunks of 10 items. Each slice is a standalone _HsdHabitList.
     */
    private class HabitsPacket(private val habits: List<_HsdHabit>) : PacketEncoder {

        override val cmd: Byte = 2
        override val key: Byte = 98

        override val totalLength: Int
            get() = habits.size

        override val maxChunkSize: Int = 10

        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val habitList = _HsdHabitList.newBuilder()
            for (i in start until end) {
                habitList.addItems(habits[i])
            }
            val list = habitList.build()
            Timber.tag(TAG).i("set habits:%s", list.toString())
            return list.toByteArray()
        }
    }

    /**
     * MAX_ITEMS is shared by the parental-control period limit, the task slot count and the habit
     * slot count. DEFAULT_LIST_SIZE only sets the initial capacity of the usage cache.
     */
    companion object {
        private const val TAG = "Pb#Hsd"

        /**
         * Only these two ability bits have names. The other features pass literal bit indices
         * inside compat.
         */
        private const val CLASS_ROOM_ABILITY_BIT = 30
        private const val HABIT_ABILITY_BIT = 32

        private const val PARENTAL_CONTROL_PACKET_SIZE = 7
        private const val DEFAULT_LIST_SIZE = 10
        private const val TASK_PACKET_SIZE = 5
        private const val MAX_ITEMS = 10
    }

}

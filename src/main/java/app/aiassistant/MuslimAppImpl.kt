/*
 * Bridges the AbAppMuslim API to a watch connection for four settings nodes, told apart by the
 * last character of a four-byte id: the Allah list ('1'), the prayer reminder ('2'), the rosary
 * reminder ('3') and the prayer-time calculation type ('4'). Each get or set Single stores its
 * emitter in a field and sends a read or write package through watch. onNodeData later decodes the
 * reply for that node and completes whichever emitter is stored. Notify frames from the watch go
 * to the Observable emitters set by the observe streams. onDisconnected fails every pending Single
 * with WmDisconnectedException.
 */
package app.aiassistant

import com.base.sdk.entity.apps.PrayRemind
import com.base.sdk.entity.apps.RepeatRule
import com.base.sdk.entity.apps.RosaryFrequency
import com.base.sdk.entity.apps.WmAllah
import com.base.sdk.entity.apps.WmAllahCollect
import com.base.sdk.entity.apps.WmMuslimCalcParam
import com.base.sdk.entity.apps.WmMuslimCalculateType
import com.base.sdk.entity.apps.WmMuslimPrayTime
import com.base.sdk.entity.apps.WmPrayReminder
import com.base.sdk.entity.apps.WmRosaryReminder
import com.base.sdk.exception.WmDisconnectedException
import com.base.sdk.port.app.AbAppMuslim
import com.dornerex.sdk.NodeCallback
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.entity.RequestType
import com.dornerex.sdk.entity.ResponseResultType
import com.dornerex.sdk.exception.SJException
import com.dornerex.sdk.utils.UParseUtil
import com.dornerex.sdk.utils.log.GsonUtil
import app.constants.CommandBuilder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList

/**
 * Holds one emitter field per kind of request, so only one pending request of each kind can be
 * answered. Subscribing again before the reply comes replaces the stored emitter, and the earlier
 * subscriber is no longer reachable from onNodeData.
 */
class MuslimAppImpl(val watch: SJUniWatch) : AbAppMuslim(), NodeCallback {


    /**
     * Single.create is cold, so each subscription runs requestAllahList again and sends a new read
     * to the watch; the value is not cached.
     */
    override var getAllAhList: Single<WmAllahCollect> = Single.create(this::requestAllahList)

    override val getPrayReminder: Single<WmPrayReminder> = Single.create(this::requestPrayReminder)
    override val getRosaryReminder: Single<WmRosaryReminder> = Single.create(this::requestRosaryReminder)
    /**
     * These Observables never complete from this class. Each subscription overwrites the stored
     * emitter, so notify frames reach only the latest subscriber.
     */
    override var observeAllahList: Observable<WmAllahCollect>  = Observable.create(this::bindAllahListObserver)

    override var observePrayReminder: Observable<WmPrayReminder> =
            Observable.create(this::bindPrayReminderObserver)

    override var observeRosaryReminder: Observable<WmRosaryReminder> =
            Observable.create(this::bindRosaryReminderObserver)


    /**
     * Unlike the other members, this returns the list from UParseUtil at once. No emitter or node
     * reply is involved.
     */
    override fun getPrayTimes(wmMuslimCalcParam: WmMuslimCalcParam): List<WmMuslimPrayTime> {
        return UParseUtil.getInstance().getMuslimPrayTimes(wmMuslimCalcParam)
    }

    override fun getTimeCalculateType(): Single<WmMuslimCalculateType> {
        return Single.create(this::requestCalculateType)
    }

    override fun setPrayReminder(wmPrayReminder: WmPrayReminder): Single<Boolean> {
        return Single.create { emitter -> writePrayReminder(wmPrayReminder, emitter) }
    }


    override fun setRosaryReminder(wmRosaryReminder: WmRosaryReminder): Single<Boolean> {

        return Single.create { emitter -> writeRosaryReminder(wmRosaryReminder, emitter) }
    }

    override fun setTimeCalculateType(calculateType: WmMuslimCalculateType): Single<Boolean> {
        // The log runs when the Single is built, not when it is subscribed, so it appears even if
        // nobody subscribes.
        watch.wmLog.logI(tag, "设置算法参数:" + GsonUtil.toJson(calculateType))
        return Single.create { emitter -> writeCalculateType(calculateType,emitter) }
    }

    override fun updateAllahList(allahCollect: WmAllahCollect): Single<Boolean> {
        return Single.create { emitter ->
            writeAllahList(
                allahCollect,
                emitter
            )
        }
    }


    /**
     * Each field is set by the matching request method just before its package is sent, and
     * onNodeData reads it to deliver the result. Write results all arrive as Boolean.
     */
    private var allahSyncEmitter: SingleEmitter<Boolean> ?= null
    private var allahListEmitter: ObservableEmitter<WmAllahCollect> ?= null
    private var prayReminderEmitter: ObservableEmitter<WmPrayReminder> ?= null
    private var rosaryReminderEmitter: ObservableEmitter<WmRosaryReminder> ?= null
    private var getAllahEmitter: SingleEmitter<WmAllahCollect> ?= null

    private var getPrayReminderEmitter: SingleEmitter<WmPrayReminder> ?= null
    private var setPrayReminderEmitter: SingleEmitter<Boolean> ?= null

    private var getRosaryReminderEmitter: SingleEmitter<WmRosaryReminder> ?= null
    private var setRosaryReminderEmitter: SingleEmitter<Boolean> ?= null
    private var setCalculateTypeEmitter: SingleEmitter<Boolean> ?= null
    private var getCalculateTypeEmitter: SingleEmitter<WmMuslimCalculateType> ?= null

    /**
     * The emitter has to be stored before the package is sent; otherwise a fast reply could find
     * the field still null and be dropped.
     */
    private fun writeAllahList(allahCollect: WmAllahCollect, emitter: SingleEmitter<Boolean>) {
        allahSyncEmitter = emitter
        watch.sendWriteNodeCmdList(buildAllahListPackage(allahCollect))
    }

    private fun bindAllahListObserver(emitter: ObservableEmitter<WmAllahCollect>) {
        allahListEmitter = emitter
    }

    private fun bindPrayReminderObserver(emitter: ObservableEmitter<WmPrayReminder>) {
        prayReminderEmitter = emitter
    }

    private fun bindRosaryReminderObserver(emitter: ObservableEmitter<WmRosaryReminder>) {
        rosaryReminderEmitter = emitter
    }

    private fun requestCalculateType(emitter: SingleEmitter<WmMuslimCalculateType>) {
        // The read package for node '4' has an empty body; the reply is a FMT_BIN frame handled in
        // the '4' branch of onNodeData.
        getCalculateTypeEmitter = emitter

        PayloadPackage().let {
            it.putData(CommandBuilder.packFourBytes('B'.code.toByte(),
                '0'.code.toByte(),
                '0'.code.toByte(),
                '4'.code.toByte()), ByteArray(0))
            watch.sendReadNodeCmdList(it)
        }
    }

    private fun writeCalculateType(
        calculateType: WmMuslimCalculateType,
        emitter: SingleEmitter<Boolean>
    ) {
        setCalculateTypeEmitter = emitter

        watch.sendWriteNodeCmdList(buildCalculateTypePackage(calculateType))
    }


    private val tag = "AppMuslim"

    fun onNodeData(payloadPackage: PayloadPackage, nodeData: NodeData) {
        // urn[3] is the fourth byte of the node id, the same byte the builders set to '1' through
        // '4'. Ids that end in anything else are ignored. Within each node, RESPONSE_EACH frames
        // answer this side's requests: FMT_BIN carries read results and FMT_ERRCODE carries write
        // results. REQ_TYPE_NOTIFY frames are changes pushed by the watch.
        when (nodeData.urn[3]) {
            '1'.code.toByte() -> {
                if (payloadPackage.actionType.toInt() == ResponseResultType.RESPONSE_EACH.type) {
                    if (nodeData.dataFmt == DataFormat.FMT_BIN) {
                        val byteBuffer = ByteBuffer.wrap(nodeData.data)
                        // Only single bytes are read from this buffer, so the byte order has no
                        // effect on the values.
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)

                        val version = byteBuffer.get()

                        val stateSet = ByteArray(13)
                        // The layout is one version byte followed by 13 bitmap bytes, so at least
                        // 14 bytes are needed. A shorter frame is skipped and the pending Single
                        // stays waiting.
                        if (byteBuffer.limit() > 13) {
                            byteBuffer.get(stateSet)
                            val list = parseAllahList(stateSet)
                            val awCollect = WmAllahCollect(version.toInt(), list)
                            watch.wmLog.logI(tag, "获取真主列表:" + GsonUtil.toJson(awCollect))
                            getAllahEmitter?.onSuccess(awCollect)
                        }

                    } else if (nodeData.dataFmt == DataFormat.FMT_ERRCODE) {

                        if (nodeData.data.isNotEmpty()) {
                            // A first error-code byte of 0 means success. Any other value, or an
                            // empty body, gives false.
                            watch.wmLog.logI(tag, "同步真主列表结果:" + (nodeData.data[0].toInt() == 0))
                            allahSyncEmitter?.onSuccess(nodeData.data[0].toInt() == 0)
                        } else {
                            allahSyncEmitter?.onSuccess(false)
                        }
                    }
                } else if (payloadPackage.actionType.toInt() == RequestType.REQ_TYPE_NOTIFY.type) {
                    // Unlike the response branch, this path does not check dataFmt. Any notify
                    // frame with at least 14 bytes is decoded as a bitmap.
                    val byteBuffer = ByteBuffer.wrap(nodeData.data)
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    val version = byteBuffer.get()
                    val stateSet = ByteArray(13)
                    if (byteBuffer.limit() > 13) {
                        byteBuffer.get(stateSet)
                        val list = parseAllahList(stateSet)
                        val awCollect = WmAllahCollect(version.toInt(), list)
                        watch.wmLog.logI(tag, "获取真主列表监听:" + GsonUtil.toJson(awCollect))
                        allahListEmitter?.onNext(awCollect)
                    }
                }
            }
            '2'.code.toByte() -> {
                if (payloadPackage.actionType.toInt() == ResponseResultType.RESPONSE_EACH.type) {
                    if (nodeData.dataFmt == DataFormat.FMT_BIN) {
                        val byteBuffer = ByteBuffer.wrap(nodeData.data)
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                        // Three bytes are expected: version, switch and the prayer bitmap. With
                        // fewer, ByteBuffer.get throws BufferUnderflowException out of onNodeData.
                        val version = byteBuffer.get()
                        val sw = byteBuffer.get()
                        val cmdSet = byteBuffer.get()
                        val prayReminder = WmPrayReminder(
                            version.toInt(), sw.toInt(), parsePrayReminds(cmdSet.toInt())
                        )
                        watch.wmLog.logI(tag, "获取祈祷提醒:" + GsonUtil.toJson(prayReminder))
                        getPrayReminderEmitter?.onSuccess(prayReminder)
                    } else if (nodeData.dataFmt == DataFormat.FMT_ERRCODE) {

                        if (nodeData.data.isNotEmpty()) {
                            setPrayReminderEmitter?.onSuccess(nodeData.data[0].toInt() == 0)
                            watch.wmLog.logI(tag, "设置祈祷提醒结果:" + (nodeData.data[0].toInt() == 0))
                        } else {
                            setPrayReminderEmitter?.onSuccess(false)
                        }
                    }
                } else if (payloadPackage.actionType.toInt() == RequestType.REQ_TYPE_NOTIFY.type) {
                    // Uses the same three-byte layout as the read reply, but the result goes to
                    // the observer instead of the pending get.
                    val byteBuffer = ByteBuffer.wrap(nodeData.data)
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    val version = byteBuffer.get()
                    val sw = byteBuffer.get()
                    val cmdSet = byteBuffer.get()
                    val prayReminder =
                        WmPrayReminder(version.toInt(), sw.toInt(), parsePrayReminds(cmdSet.toInt()))
                    watch.wmLog.logI(tag, "祈祷提醒变化:" + GsonUtil.toJson(prayReminder))
                    prayReminderEmitter?.onNext(prayReminder)
                }
            }
            '3'.code.toByte() -> {
                if (payloadPackage.actionType.toInt() == ResponseResultType.RESPONSE_EACH.type) {
                    if (nodeData.dataFmt == DataFormat.FMT_BIN) {
                        val rosaryReminder = parseRosaryReminder(nodeData)
                        watch.wmLog.logI(tag, "获取念珠提醒:" + GsonUtil.toJson(rosaryReminder))
                        getRosaryReminderEmitter?.onSuccess(rosaryReminder)
                    } else if (nodeData.dataFmt == DataFormat.FMT_ERRCODE) {

                        if (nodeData.data.isNotEmpty()) {
                            // Unlike the prayer branch, this result is not logged. The success
                            // rule is the same: first byte 0 gives true.
                            setRosaryReminderEmitter?.onSuccess(nodeData.data[0].toInt() == 0)
                        } else {
                            setRosaryReminderEmitter?.onSuccess(false)
                        }
                    }
                } else if (payloadPackage.actionType.toInt() == RequestType.REQ_TYPE_NOTIFY.type) {
                    val rosaryReminder = parseRosaryReminder(nodeData)
                    watch.wmLog.logI(tag, "同步念珠提醒结果:" + GsonUtil.toJson(rosaryReminder))
                    rosaryReminderEmitter?.onNext(rosaryReminder)
                }
            }
            '4'.code.toByte() -> {
                if (payloadPackage.actionType.toInt() == ResponseResultType.RESPONSE_EACH.type) {

                    if (nodeData.dataFmt == DataFormat.FMT_BIN) {
                            // Missing bytes default to 0. A one-byte body of 0x02 gives
                            // WmMuslimCalculateType(2, 0), and an empty body gives (0, 0).
                            if(nodeData.data.size>=2){
                                val open = WmMuslimCalculateType(nodeData.data[0].toInt(),nodeData.data[1].toInt())
                                watch.wmLog.logI(tag, "获取算法参数:"+GsonUtil.toJson(open))
                                getCalculateTypeEmitter?.onSuccess(open)
                            }else if(nodeData.data.size==1){
                                val open = WmMuslimCalculateType(nodeData.data[0].toInt(),0)
                                getCalculateTypeEmitter?.onSuccess(open)
                            }else{
                                val open = WmMuslimCalculateType(0,0)
                                getCalculateTypeEmitter?.onSuccess(open)
                            }
                    } else if (nodeData.dataFmt == DataFormat.FMT_ERRCODE) {

                        if (nodeData.data.isNotEmpty()) {
                            setCalculateTypeEmitter?.onSuccess(nodeData.data[0].toInt() == 0)
                        } else {
                            setCalculateTypeEmitter?.onSuccess(false)
                        }
                        val close = WmMuslimCalculateType(0,0)
                        getCalculateTypeEmitter?.onSuccess(close)
                    }
                }
            }
        }
    }

    /**
     * Reads the same eight-byte layout that buildRosaryReminderPackage writes: version, switch,
     * start hour and minute, end hour and minute, frequency and weekday mask. A body shorter than
     * eight bytes throws BufferUnderflowException.
     */
    private fun parseRosaryReminder(nodeData: NodeData): WmRosaryReminder {
        val byteBuffer = ByteBuffer.wrap(nodeData.data)
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
        val version = byteBuffer.get().toInt()
        val switch = byteBuffer.get().toInt()

        val startHour = byteBuffer.get().toInt()
        val startMinute = byteBuffer.get().toInt()
        val endHour = byteBuffer.get().toInt()
        val endMinute = byteBuffer.get().toInt()

        val frequency = byteBuffer.get()
        val rosaryFrequency: RosaryFrequency
        // The comparison uses time.toByte(), the same conversion the encoder writes, so encoding
        // and decoding match even if a time value does not fit in a signed byte. A byte that
        // matches no frequency falls back to Frequency30.
        rosaryFrequency = if (frequency == RosaryFrequency.Frequency30.time.toByte()) {
            RosaryFrequency.Frequency30
        } else if (frequency == RosaryFrequency.Frequency60.time.toByte()) {
            RosaryFrequency.Frequency60
        } else if (frequency == RosaryFrequency.Frequency180.time.toByte()) {
            RosaryFrequency.Frequency180
        } else if (frequency == RosaryFrequency.Frequency120.time.toByte()) {
            RosaryFrequency.Frequency120
        } else {
            RosaryFrequency.Frequency30
        }
        val  bye = byteBuffer.get().toInt()
        watch.wmLog.logI(tag, "星期重复规则:$bye")
        // For example, a mask of 0x41 has bits 6 and 0 set, so SAT and SUN come out as repeating.
        val repeat = parseRepeatRules(bye)

        return WmRosaryReminder(
            version,
            switch,
            startHour,
            startMinute,
            endHour,
            endMinute,
            rosaryFrequency,
            repeat
        )
    }

    /**
     * The id counter is reset at the start of every parse, so ids always run from 1 upward, one
     * per bit.
     */
    private var allahIndex = 1
    private fun parseAllahList(collect: ByteArray): LinkedList<WmAllah> {
        val values = LinkedList<WmAllah>()
        allahIndex = 1
        // Bits are read least significant first within each byte, and bytes in order. A first byte
        // of 0x05 gives id 1 = 1, id 2 = 0, id 3 = 1 and ids 4 to 8 = 0. Thirteen bytes yield 104
        // entries.
        for (byte in collect) {
            for (bit in 0..7) {
                // Byte.toInt() sign-extends, but the shift is at most 7 and only the lowest bit is
                // kept, so negative bytes still give the correct bit.
                val value = byte.toInt() shr bit and 0x01 // 提取低 bit 位
                val allah = WmAllah(allahIndex, value)
                watch.wmLog.logI(tag, "Allah Info：" + GsonUtil.toJson(allah))
                values.add(allah)
                allahIndex++
            }
        }
        return values
    }

    /**
     * Bits 7 and 4 are not read. The result always has six entries, in the order ids 6, 5, 3, 2,
     * 1, 0, where each id equals its bit number. For example, 0x07 opens ids 0, 1 and 2 and leaves
     * 3, 5 and 6 closed.
     */
    private fun parsePrayReminds(byte: Int): List<PrayRemind> {
        val values = ArrayList<PrayRemind>()
        for (i in 7 downTo 0) {
            val value = byte shr i and 0x01 // 提取低 bit 位
            when (i) {
                7 -> {
                }
                6 -> {
                    watch.wmLog.logI(tag, " i:$i-Isha:$value")
                    values.add(PrayRemind(6, value != 0))
                }
                5 -> {
                    watch.wmLog.logI(tag, " i:$i-Maghrib:$value")
                    values.add(PrayRemind(5, value != 0))
                }
                4 -> {
                }
                3 -> {
                    watch.wmLog.logI(tag, " i:$i-Asr:$value")
                    values.add(PrayRemind(3, value != 0))
                }
                2 -> {
                    watch.wmLog.logI(tag, " i:$i-Dhuhr:$value")
                    values.add(PrayRemind(2, value != 0))
                }
                1 -> {
                    watch.wmLog.logI(tag, " i:$i-Sunrise:$value")
                    values.add(PrayRemind(1, value != 0))
                }
                0 -> {
                    watch.wmLog.logI(tag, " i:$i-Fajr:$value")
                    values.add(PrayRemind(0, value != 0))
                }
                else -> {
                }
            }
        }
        return values
    }

    /**
     * Bit 7 is not read. The result always holds seven entries, from id 6 (SAT) down to id 0
     * (SUN), with each id equal to its bit. This order is what buildRosaryReminderPackage expects
     * when it reverses the list.
     */
    private fun parseRepeatRules(byte: Int): List<RepeatRule> {
        val values = ArrayList<RepeatRule>()
        for (i in 7 downTo 0) {
            val value = byte shr i and 0x01 // 提取低 bit 位
            when (i) {
                7 -> {
                }
                6 -> {
                    watch.wmLog.logI(tag, "SAT:" + (value == 1))
                    values.add(RepeatRule(6, value != 0))
                }
                5 -> {
                    watch.wmLog.logI(tag, "FRI:" + (value == 1))
                    values.add(RepeatRule(5, value != 0))
                }
                4 -> {
                    watch.wmLog.logI(tag, "THU:" + (value == 1))
                    values.add(RepeatRule(4, value != 0))
                }
                3 -> {
                    watch.wmLog.logI(tag, "WED:" + (value == 1))
                    values.add(RepeatRule(3, value != 0))
                }
                2 -> {
                    watch.wmLog.logI(tag, "TUE:" + (value == 1))
                    values.add(RepeatRule(2, value != 0))
                }
                1 -> {
                    watch.wmLog.logI(tag, "MON:" + (value == 1))
                    values.add(RepeatRule(1, value != 0))
                }
                0 -> {
                    watch.wmLog.logI(tag, "SUN:" + (value == 1))
                    values.add(RepeatRule(0, value != 0))
                }
                else -> {
                }
            }
        }
        return values
    }

    private fun requestPrayReminder(emitter: SingleEmitter<WmPrayReminder>) {
        getPrayReminderEmitter = emitter
        watch.sendReadNodeCmdList(buildReadPrayPackage())
    }

    private fun requestRosaryReminder(emitter: SingleEmitter<WmRosaryReminder>) {
        getRosaryReminderEmitter = emitter
        watch.sendReadNodeCmdList(buildReadRosaryPackage())
    }

    private fun writePrayReminder(
        wmPrayReminder: WmPrayReminder,
        emitter: SingleEmitter<Boolean>
    ) {
        setPrayReminderEmitter = emitter

        watch.sendWriteNodeCmdList(buildPrayReminderPackage(wmPrayReminder))
    }

    private fun writeRosaryReminder(
        wmRosaryReminder: WmRosaryReminder,
        emitter: SingleEmitter<Boolean>
    ) {
        setRosaryReminderEmitter = emitter
        watch.sendWriteNodeCmdList(buildRosaryReminderPackage(wmRosaryReminder))
    }

    /**
     * Like the other request methods, this runs inside Single.create on every subscription. It
     * sends a read with an empty body to node '1'.
     */
    private fun requestAllahList(emitter: SingleEmitter<WmAllahCollect>) {
        getAllahEmitter = emitter
        watch.sendReadNodeCmdList(buildReadAllahPackage())
    }

    private fun buildReadAllahPackage(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(
            CommandBuilder.packFourBytes(
                'B'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '1'.code.toByte()
            ), ByteArray(0)
        )
        return payloadPackage
    }

    private fun buildCalculateTypePackage(type: WmMuslimCalculateType): PayloadPackage {
        val payloadPackage = PayloadPackage()

       // The two bytes go in a fixed order, calculation type then juristic method. The '4' branch
       // of onNodeData reads them back in the same order.
       val byte = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)

        byte.put(type.timeCalculateType.toByte())
        byte.put(type.juristicMethodType.toByte())

        payloadPackage.putData(
            CommandBuilder.packFourBytes(
                'B'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '4'.code.toByte()
            ), byte.array()
        )
        return payloadPackage
    }

    /**
     * 设置念珠提醒
     */
    private fun buildRosaryReminderPackage(reminder: WmRosaryReminder): PayloadPackage {
        val payloadPackage = PayloadPackage()
        watch.wmLog.logI(tag, "设置念珠提醒:" + GsonUtil.toJson(reminder))
        // The eight bytes are laid out in the same order parseRosaryReminder reads them. Each Int
        // is cut to its low byte by toByte.
        val byte = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        byte.put(reminder.version.toByte())
        byte.put(reminder.switch.toByte())
        byte.put(reminder.startHour.toByte())
        byte.put(reminder.startMinute.toByte())
        byte.put(reminder.endHour.toByte())
        byte.put(reminder.endMinute.toByte())
        byte.put(reminder.frequency.time.toByte())
        var result = 0
        // The bit comes from the rule's position in the reversed list, not from its id. A list
        // ordered SAT to SUN, as parseRepeatRules builds it, maps SUN to bit 0 and SAT to bit 6.
        // If only those two repeat, the mask is 0x41.
        for ((index, repeatRule) in reminder.repeatRules.reversed().withIndex()) {
            if (repeatRule.repeat) {
                result = result or (1 shl index)
            }
        }

        watch.wmLog.logI(tag, "result:${result.toByte()}")
        byte.put(result.toByte())
        payloadPackage.putData(
            CommandBuilder.packFourBytes(
                'B'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '3'.code.toByte()
            ), byte.array()
        )
        return payloadPackage

    }

    private fun buildReadRosaryPackage(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(
            CommandBuilder.packFourBytes(
                'B'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '3'.code.toByte()
            ), ByteArray(0)
        )
        return payloadPackage
    }

    /**
     * Each entry's bit comes from its position counted from the end of the list, not from the id
     * inside PrayRemind. Counting from the last entry, the first four set bits 0 to 3 and later
     * ones skip bit 4, the layout parsePrayReminds reads. A list
     * whose last three entries are open encodes as 0x07.
     */
    private fun encodePrayFlags(prayReminds: List<PrayRemind>?): Byte {
        // require throws IllegalArgumentException for null or more than eight entries, and it
        // smart-casts prayReminds to non-null for the loop below.
        require(!(prayReminds == null || prayReminds.size > 8)) { "List must not be null and must contain no more than 8 elements." }

        var result = 0
        // Reversing the six-entry list from parsePrayReminds gives ids 0, 1, 2, 3, 5, 6 at indexes
        // 0 to 5. Indexes 4 and 5 move up to bits 5 and 6, so the byte round-trips through the
        // parser.
        for ((index, prayRemind) in prayReminds.reversed().withIndex()) {
            // 检查 prayRemind 是否为开启状态
            if (prayRemind.open) {
                // 将相应的位设置为 1
                result = result or (1 shl (if (index >= 4) index + 1 else index))
            }
        }

        return result.toByte()
    }

    private fun buildReadPrayPackage(): PayloadPackage {
        val payloadPackage = PayloadPackage()
        payloadPackage.putData(
            CommandBuilder.packFourBytes(
                'B'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '2'.code.toByte()
            ), ByteArray(0)
        )
        return payloadPackage
    }

    private fun buildPrayReminderPackage(reminder: WmPrayReminder): PayloadPackage {
        val payloadPackage = PayloadPackage()
        watch.wmLog.logI(tag, "设置祈祷提醒:" + GsonUtil.toJson(reminder))
        // Three bytes: version, switch and the flag byte. This matches what the '2' branch of
        // onNodeData reads.
        val byte = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
        byte.put(reminder.version.toByte())
        byte.put(reminder.switch.toByte())

        val encode = encodePrayFlags(reminder.prayReminds)
        watch.wmLog.logI(tag, "设置祈祷提醒 计算开关:$encode")
        byte.put(encode)

        payloadPackage.putData(
            CommandBuilder.packFourBytes(
                'B'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '2'.code.toByte()
            ), byte.array()
        )
        return payloadPackage
    }

    private fun buildAllahListPackage(allahCollect: WmAllahCollect): PayloadPackage {
        val payloadPackage = PayloadPackage()
        // One version byte plus 13 bitmap bytes. A list longer than 104 entries makes the bitmap
        // too large, and put throws BufferOverflowException. A shorter list leaves the remaining
        // bytes zero.
        val byte = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
        byte.put(allahCollect.version.toByte())
        watch.wmLog.logI(tag, "写入 Allah all:" + GsonUtil.toJson(allahCollect))

        // Rounds up to whole bytes; for example, 10 entries need (10 + 7) / 8 = 2 bytes.
        val packAllahList = ByteArray((allahCollect.allahList.size + 7) / 8)

        // The bit position comes from the entry's index in the list, not from its id. Index 0 is
        // bit 0 of byte 0, the bit that parseAllahList turns into id 1. Index 9 sets bit 1 of byte
        // 1.
        for ((index, awAllah) in allahCollect.allahList.withIndex()) {
            val byteIndex = index / 8

            val bitIndex = index % 8
            watch.wmLog.logI(tag, "写入真主信息:$awAllah")
            // Only a collect value of exactly 1 sets the bit; any other value leaves it 0.
            if (awAllah.collect == 1) {
                packAllahList[byteIndex] =
                    (packAllahList[byteIndex].toInt() or (1 shl bitIndex)).toByte()
            }
        }

        byte.put(packAllahList)

        payloadPackage.putData(
            CommandBuilder.packFourBytes(
                'B'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '1'.code.toByte()
            ), byte.array()
        )
        return payloadPackage
    }

    override fun onDisconnected() {
        allahSyncEmitter?.onError(WmDisconnectedException())
        getAllahEmitter?.onError(WmDisconnectedException())
        getPrayReminderEmitter?.onError(WmDisconnectedException())
        setPrayReminderEmitter?.onError(WmDisconnectedException())
        getRosaryReminderEmitter?.onError(WmDisconnectedException())
        setRosaryReminderEmitter?.onError(WmDisconnectedException())
        setCalculateTypeEmitter?.onError(WmDisconnectedException())
        // tryOnError, unlike onError, does not pass the exception to RxJavaPlugins when the
        // emitter is already disposed.
        getCalculateTypeEmitter?.tryOnError(WmDisconnectedException())

    }

    override fun onMessage(msgBean: MsgBean, nodeData: NodeData) {
        onDisconnected()
    }
}

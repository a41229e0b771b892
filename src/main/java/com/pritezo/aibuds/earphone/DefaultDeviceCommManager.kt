/*
 * Turns what the device sends into observable app state. Info entries reach onDeviceInfo, which
 * looks the type up in infoHandlers to decode the bytes into one LiveData, then passes the raw
 * bytes to any callback added through registerInfoCallback. Notifications reach onNotify and
 * answers to requests reach onResponse, each switching on the command or request type. Multi-byte
 * numbers are read as unsigned little-endian by the private ByteArray helpers, and a missing byte
 * reads as -1. Every LiveData is made through live(), so resetDeviceStatus can clear them all at
 * once, while the subjects hold no value and are not reset.
 */
package com.pritezo.aibuds.earphone

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.payloadhandler.CameraOtaStatePayloadHandler
import com.galvozo.devicemanager.cmd.request.DeleteFileRequest
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.galvozo.devicemanager.cmd.request.GlassFormatStorageSpaceRequest
import com.galvozo.devicemanager.cmd.request.GlassMediaFileCountRequest
import com.galvozo.devicemanager.cmd.request.GlassStorageInfoRequest
import com.galvozo.devicemanager.cmd.request.GlassWorkStateRequest
import com.galvozo.devicemanager.models.AIPicPackage
import com.galvozo.devicemanager.models.BassEngineRange
import com.galvozo.devicemanager.models.CameraOtaStateMode
import com.galvozo.devicemanager.models.DeviceCapacities
import com.galvozo.devicemanager.models.DevicePower
import com.galvozo.devicemanager.models.GlassVolume
import com.galvozo.devicemanager.models.LeAudioBisItem
import com.galvozo.devicemanager.models.Multipoint
import com.galvozo.devicemanager.models.PicUnderStandModel
import com.galvozo.devicemanager.models.RemoteEqSetting
import com.galvozo.devicemanager.models.SpaceInfoMode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Date
import android.util.Pair as AndroidPair

/**
 * The device link with the device's state: the info entries, notifications and answers that the
 * device sends are kept as LiveData (posted, so any thread may feed them) and subjects.
 */
class DefaultDeviceCommManager : DeviceCommManager() {

    /**
     * Every LiveData made by live(), in declaration order; resetDeviceStatus walks this list to
     * post null to each.
     */
    private val all = ArrayList<MutableLiveData<*>>()

    /**
     * Creates a LiveData and records it in all; a LiveData built any other way would keep its old
     * value through resetDeviceStatus.
     */
    private fun <T> live(): MutableLiveData<T> = MutableLiveData<T>().also { all += it }

    /** The coprocessor that the device reported on connect; 0 when unknown. */
    @Volatile
    var cachedDeviceCoprocessor: Int = 0

    /** The ability bytes of the glasses, as last reported. */
    @Volatile
    var cachedDeviceAbility: ByteArray? = null

    /**
     * Earphone state, one LiveData per info type, each fed only by its entry in infoHandlers; each
     * holds null until the first report and again after resetDeviceStatus.
     */
    val devicePower = live<DevicePower>()
    val deviceFirmwareVersion = live<Int>()
    val deviceName = live<String>()
    val earphoneMacAddress = live<String>()
    val deviceEqSetting = live<RemoteEqSetting>()
    val deviceKeySettings = live<Map<Int, Int>>()
    val deviceVolume = live<Int>()
    val devicePlayState = live<Boolean>()
    val deviceWorkMode = live<Byte>()
    val deviceInEarStatus = live<Boolean>()
    val deviceLanguageSetting = live<Byte>()
    val deviceAutoAnswer = live<Boolean>()
    val deviceAncMode = live<Byte>()
    val deviceIsTws = live<Boolean>()
    val deviceTwsConnected = live<Boolean>()
    val deviceLedSwitch = live<Boolean>()
    val deviceFwChecksum = live<ByteArray>()
    val deviceAncGain = live<Int>()
    val deviceTransparencyGain = live<Int>()
    val deviceAncGainNum = live<Int>()
    val deviceTransparencyGainNum = live<Int>()
    val deviceRemoteEqSettings = live<List<RemoteEqSetting>>()
    val deviceLeftIsMainSide = live<Boolean>()
    val deviceProductColor = live<Int>()
    val deviceSpatialAudioMode = live<Byte>()
    val deviceMultipointStatus = live<Boolean>()
    val deviceMultipointInfo = live<Multipoint>()
    val deviceVoiceRecognitionStatus = live<Boolean>()
    val deviceAncFadeStatus = live<Boolean>()
    val deviceBassEngineStatus = live<Boolean>()
    val deviceBassEngineValue = live<Int>()
    val deviceBassEngineRange = live<BassEngineRange>()
    val deviceAntiWindNoise = live<Boolean>()
    val deviceLeAudioBisList = live<List<AndroidPair<Date, LeAudioBisItem>>>()
    val deviceCapacities = live<DeviceCapacities>()

    /**
     * Glasses state, decoded from the companion's INFO_ codes; like the earphone entries, each
     * holds null until reported.
     */
    val glassVersion = live<String>()
    val glassSn = live<String>()
    val videoLimitTime = live<Int>()
    val audioLimitTime = live<Int>()
    val supportCallRecord = live<Boolean>()
    val isSupportVolumeControl = live<Int>()
    val glassDeviceModel = live<String>()
    val isSupportAudio = live<Int>()
    val isSupportAppList = live<Int>()
    val supportDetection = live<Int>()
    /**
     * Private, as are the others so marked, so that only this class can post to it; callers read
     * it through the LiveData-typed getters below.
     */
    private val glassAuthorizationInfo = live<Int>()
    val currentVolumeType = live<Int>()
    val currentVolume = live<GlassVolume>()
    val currentMediaType = live<Int>()
    val callState = live<Int>()
    val glassSpeed = live<Int>()
    val glassAbility = live<ByteArray>()
    val isSupportOpus = live<Int>()
    val glassResolution = live<Int>()
    val debugInfo = live<ByteArray>()
    private val aiChatSupport = live<Int>()
    private val aiKitSupport = live<Int>()
    val supportEisType = live<Int>()
    val supportLanguage = live<List<String>>()
    private val wifiSupport = live<Int>()
    val screenConfig = live<ByteArray>()
    /**
     * Typed nullable because resetDeviceStatus posts null into it, as it does for every entry; the
     * handler itself always posts a number.
     */
    private val imageAlgorithm = live<Int?>()
    /**
     * glassWorkState, glassMediaCount, deleteFileResult and formatStorageSpace are each fed by two
     * paths: an info entry or notification, and an answer in onResponse. Each holds whichever
     * value arrived last.
     */
    val glassWorkState = live<Int>()
    val glassCamera = live<Int>()
    val glassMediaCount = live<Int>()
    val glassStorageInfo = live<SpaceInfoMode>()
    val glassCameraTurnOffState = live<Int>()
    val deleteFileResult = live<Int>()
    val formatStorageSpace = live<Int>()
    /**
     * Fed only by the app through setAIChatState and postAIChatState, never by the device; the
     * device's own report goes to speechAiChatState.
     */
    val stateAIChat = live<Int>()
    val glassPicPath = live<PicUnderStandModel>()
    val aIRecordData = live<ByteArray>()
    val aIPicPackage = live<AIPicPackage>()
    val skBindResult = live<Int>()
    val deviceState = live<Int>()
    val skRecordData = live<ByteArray>()

    /**
     * The subjects pass each value only to those subscribed at that moment; unlike the LiveData,
     * they keep no last value for a late observer.
     */
    val cameraPicPackage: PublishSubject<AIPicPackage?> = PublishSubject.create()
    val cameraOtaState: PublishSubject<CameraOtaStateMode> = PublishSubject.create()
    val wifiConfigState: PublishSubject<Int> = PublishSubject.create()
    val wifiDirectAddress: PublishSubject<String> = PublishSubject.create()
    val wifiFileAddress: PublishSubject<String> = PublishSubject.create()
    val wifiRtspAddress: PublishSubject<String> = PublishSubject.create()
    val finderMessage: PublishSubject<Int> = PublishSubject.create()
    val speechAiChatState: PublishSubject<Int> = PublishSubject.create()
    val speechAiRecordData: PublishSubject<ByteArray> = PublishSubject.create()
    /**
     * Private so that only onNotify emits into it; callers get a read-only view from
     * observeLiveStreamBytes.
     */
    private val liveStreamBytes: PublishSubject<ByteArray> = PublishSubject.create()

    /**
     * Gates NOTIFY_LIVE_STREAM payloads; volatile because callers set it while notification
     * handling reads it.
     */
    @Volatile
    private var liveStreamActive = false

    /**
     * One callback per info type, guarded by the map's own monitor because registration and
     * delivery can run on different threads.
     */
    private val infoCallbacks = HashMap<Byte, (ByteArray) -> Unit>()

    fun getGlassAuthorizationInfo(): LiveData<Int> = glassAuthorizationInfo
    fun aiChatSupport(): LiveData<Int> = aiChatSupport
    fun aiKitSupport(): LiveData<Int> = aiKitSupport
    fun wifiSupport(): LiveData<Int> = wifiSupport
    fun imageAlgorithm(): LiveData<Int?> = imageAlgorithm

    /** The app's own AI chat state, set on the main thread. */
    fun setAIChatState(state: Int) {
        // setValue delivers at once but, by LiveData's rule, only from the main thread; other
        // threads must use postAIChatState.
        stateAIChat.value = state
    }

    fun postAIChatState(state: Int) {
        // A posted value is delivered later on the main thread, so it can overwrite a
        // setAIChatState made in the meantime.
        stateAIChat.postValue(state)
    }

    fun setGlassPicPath(requestId: String, path: String) {
        glassPicPath.postValue(PicUnderStandModel(requestId, path))
    }

    /** Live stream bytes are handed on only while a live session is active. */
    fun setLiveStreamActive(active: Boolean) {
        // While off, stream notifications are dropped, not buffered; resetDeviceStatus also turns
        // it off.
        liveStreamActive = active
    }

    fun observeLiveStreamBytes(): Observable<ByteArray> = liveStreamBytes.hide()

    /** Hands each value of this info type to the callback, as well as to the state above. */
    fun registerInfoCallback(infoType: Byte, callback: (ByteArray) -> Unit) {
        // A second registration for the same type replaces the first, and nothing removes one.
        synchronized(infoCallbacks) { infoCallbacks[infoType] = callback }
    }

    /**
     * Forgets what the last device reported, after a disconnect. The packet size and coprocessor
     * stay: each connect asks for them again before it counts as connected.
     */
    fun resetDeviceStatus() {
        // Observers see null until the next connect reports again; the subjects and the info
        // callbacks are left as they are.
        all.forEach { it.postValue(null) }
        cachedDeviceAbility = null
        // After a reconnect, setLiveStreamActive has to be called again before stream bytes flow.
        liveStreamActive = false
    }

    override fun onDeviceInfo(infoType: Byte, value: ByteArray) {
        // Needs at least two bytes, read little-endian, so [0xF4, 0x01] gives 500. A shorter value
        // leaves maxPacketSize unchanged but is still passed on below.
        if (infoType == DeviceInfoRequest.INFO_MAX_PACKET_SIZE && value.size >= 2) maxPacketSize = value.int()
        // Decodes into the matching LiveData; a type with no handler skips this step but still
        // reaches a registered callback.
        infoHandlers[infoType]?.invoke(value)
        // The callback is looked up under the lock but invoked after the lock is released, so a
        // slow callback does not hold up registerInfoCallback on other threads.
        synchronized(infoCallbacks) { infoCallbacks[infoType] }?.invoke(value)
    }

    override fun onNotify(command: Byte, payload: ByteArray) {
        // The mask maps the command to 0..255 so it can match the Int NOTIFY_ constants, which are
        // all above 127 and so negative as a signed Byte. A command with no branch is ignored.
        when (command.toInt() and 0xFF) {
            NOTIFY_CAMERA_TURN_OFF -> glassCameraTurnOffState.postValue(payload.int())
            NOTIFY_AI_CHAT_STATE -> speechAiChatState.onNext(payload.int())
            // The LiveData's posts can merge before the main thread runs, so its observers may
            // miss chunks, while the subject passes every chunk to its current subscribers.
            NOTIFY_AI_RECORD_DATA -> {
                aIRecordData.postValue(payload)
                speechAiRecordData.onNext(payload)
            }
            NOTIFY_AI_PICTURE -> aIPicPackage.postValue(picture(payload))
            NOTIFY_CAMERA_PICTURE -> cameraPicPackage.onNext(picture(payload))
            // A payload that the handler turns into null is not emitted.
            NOTIFY_CAMERA_OTA_STATE -> CameraOtaStatePayloadHandler(payload).call()?.let(cameraOtaState::onNext)
            NOTIFY_WIFI_CONFIG_STATE -> wifiConfigState.onNext(payload.int())
            NOTIFY_WIFI_DIRECT_ADDRESS -> wifiDirectAddress.onNext(String(payload))
            NOTIFY_WIFI_FILE_ADDRESS -> wifiFileAddress.onNext(String(payload))
            NOTIFY_WIFI_RTSP_ADDRESS -> wifiRtspAddress.onNext(String(payload))
            NOTIFY_DELETE_FILE_RESULT -> deleteFileResult.postValue(payload.int())
            NOTIFY_FORMAT_STORAGE_RESULT -> formatStorageSpace.postValue(payload.int())
            NOTIFY_SK_BIND_RESULT -> skBindResult.postValue(payload.int())
            NOTIFY_SK_RECORD_STATE -> deviceState.postValue(payload.int())
            NOTIFY_SK_RECORD_DATA -> skRecordData.postValue(payload)
            NOTIFY_FINDER -> finderMessage.onNext(payload.int())
            // Dropped, not queued, while liveStreamActive is false.
            NOTIFY_LIVE_STREAM -> if (liveStreamActive) liveStreamBytes.onNext(payload)
        }
    }

    override fun onResponse(request: Request, result: Any?) {
        // Only these five request types are decoded; any other request, or a result of the wrong
        // type, is ignored.
        when (request) {
            is GlassStorageInfoRequest -> (result as? ByteArray)?.takeIf { it.size >= 8 }?.let {
                // Needs at least eight bytes, read as two little-endian four-byte numbers for
                // SpaceInfoMode's two arguments. Extra bytes are ignored, and a shorter result
                // posts nothing.
                glassStorageInfo.postValue(SpaceInfoMode(it.copyOfRange(0, 4).long(), it.copyOfRange(4, 8).long()))
            }
            is GlassMediaFileCountRequest -> (result as? Int)?.let(glassMediaCount::postValue)
            is GlassWorkStateRequest -> (result as? Int)?.let(glassWorkState::postValue)
            is DeleteFileRequest -> (result as? Int)?.let(deleteFileResult::postValue)
            is GlassFormatStorageSpaceRequest -> (result as? Int)?.let(formatStorageSpace::postValue)
        }
    }

    /**
     * Maps each info type to its decoder. Most decoders accept any length, because int() of an
     * empty array is 0, flag() is false and side() is -1, so a short entry posts a default rather
     * than throwing. Key settings are read as byte pairs: [1, 2, 3, 4, 5] gives {1=2, 3=4},
     * dropping the odd byte, and a repeated key keeps its last value.
     */
    private val infoHandlers: Map<Byte, (ByteArray) -> Unit> = mapOf(
        DeviceInfoRequest.INFO_POWER to { v -> devicePower.postValue(power(v)) },
        DeviceInfoRequest.INFO_FIRMWARE_VERSION to { v -> deviceFirmwareVersion.postValue(v.int()) },
        DeviceInfoRequest.INFO_NAME to { v -> deviceName.postValue(String(v)) },
        DeviceInfoRequest.INFO_MAC_ADDRESS to { v -> earphoneMacAddress.postValue(v.joinToString(":") { "%02X".format(it) }) },
        DeviceInfoRequest.INFO_EQ_SETTING to { v -> if (v.isNotEmpty()) deviceEqSetting.postValue(eq(v)) },
        DeviceInfoRequest.INFO_KEY_SETTINGS to { v ->
            deviceKeySettings.postValue((0 until v.size / 2).associate { v.side(it * 2) to v.side(it * 2 + 1) })
        },
        DeviceInfoRequest.INFO_VOLUME to { v -> deviceVolume.postValue(v.int()) },
        DeviceInfoRequest.INFO_PLAY_STATE to { v -> devicePlayState.postValue(v.flag()) },
        DeviceInfoRequest.INFO_WORK_MODE to { v -> deviceWorkMode.postValue(v.firstOrNull()) },
        DeviceInfoRequest.INFO_IN_EAR_STATUS to { v -> deviceInEarStatus.postValue(v.flag()) },
        DeviceInfoRequest.INFO_LANGUAGE to { v -> deviceLanguageSetting.postValue(v.firstOrNull()) },
        DeviceInfoRequest.INFO_AUTO_ANSWER to { v -> deviceAutoAnswer.postValue(v.flag()) },
        DeviceInfoRequest.INFO_ANC_MODE to { v -> deviceAncMode.postValue(v.firstOrNull()) },
        DeviceInfoRequest.INFO_IS_TWS to { v -> deviceIsTws.postValue(v.flag()) },
        DeviceInfoRequest.INFO_TWS_CONNECTED to { v -> deviceTwsConnected.postValue(v.flag()) },
        DeviceInfoRequest.INFO_LED_SWITCH to { v -> deviceLedSwitch.postValue(v.flag()) },
        DeviceInfoRequest.INFO_FW_CHECKSUM to { v -> deviceFwChecksum.postValue(v) },
        DeviceInfoRequest.INFO_ANC_GAIN to { v -> deviceAncGain.postValue(v.int()) },
        DeviceInfoRequest.INFO_TRANSPARENCY_GAIN to { v -> deviceTransparencyGain.postValue(v.int()) },
        DeviceInfoRequest.INFO_ANC_GAIN_NUM to { v -> deviceAncGainNum.postValue(v.int()) },
        DeviceInfoRequest.INFO_TRANSPARENCY_GAIN_NUM to { v -> deviceTransparencyGainNum.postValue(v.int()) },
        DeviceInfoRequest.INFO_REMOTE_EQ_SETTINGS to { v ->
            // Settings one after another, each as its mode, its band count and its gains.
            val settings = ArrayList<RemoteEqSetting>()
            // Walks the entries: the byte after each mode is its gain count n, and the next entry
            // starts n + 2 bytes further on.
            var i = 0
            // Stops at the first entry whose header or gains run past the end, so a cut-off last
            // entry is dropped. For [5, 2, 10, 11, 6, 1, 12] this gives mode 5 with gains [10,
            // 11], then mode 6 from index 4 with [12], and then i is 7 and the loop ends.
            while (i + 2 <= v.size && i + 2 + v.side(i + 1) <= v.size) {
                settings += RemoteEqSetting(v[i], v.copyOfRange(i + 2, i + 2 + v.side(i + 1)))
                i += 2 + v.side(i + 1)
            }
            // Posts the list even when it is empty, as it is for a value shorter than two bytes.
            deviceRemoteEqSettings.postValue(settings)
        },
        DeviceInfoRequest.INFO_LEFT_IS_MAIN_SIDE to { v -> deviceLeftIsMainSide.postValue(v.flag()) },
        DeviceInfoRequest.INFO_PRODUCT_COLOR to { v -> deviceProductColor.postValue(v.int()) },
        DeviceInfoRequest.INFO_SPATIAL_AUDIO_MODE to { v -> deviceSpatialAudioMode.postValue(v.firstOrNull()) },
        DeviceInfoRequest.INFO_MULTIPOINT_STATUS to { v -> deviceMultipointStatus.postValue(v.flag()) },
        DeviceInfoRequest.INFO_MULTIPOINT_INFO to { v -> deviceMultipointInfo.postValue(Multipoint(v.flag(), v.side(1).coerceAtLeast(0))) },
        DeviceInfoRequest.INFO_VOICE_RECOGNITION_STATUS to { v -> deviceVoiceRecognitionStatus.postValue(v.flag()) },
        DeviceInfoRequest.INFO_ANC_FADE_STATUS to { v -> deviceAncFadeStatus.postValue(v.flag()) },
        DeviceInfoRequest.INFO_BASS_ENGINE_STATUS to { v -> deviceBassEngineStatus.postValue(v.flag()) },
        DeviceInfoRequest.INFO_BASS_ENGINE_VALUE to { v -> deviceBassEngineValue.postValue(v.int()) },
        DeviceInfoRequest.INFO_BASS_ENGINE_RANGE to { v -> deviceBassEngineRange.postValue(BassEngineRange(v.side(0), v.side(1))) },
        DeviceInfoRequest.INFO_ANTI_WIND_NOISE to { v -> deviceAntiWindNoise.postValue(v.flag()) },
        DeviceInfoRequest.INFO_LE_AUDIO_BIS to { v ->
            // Broadcasts as their id and name, the name's entries split by 0.
            val items = String(v, minOf(1, v.size), (v.size - 1).coerceAtLeast(0)).split('\u0000').filter { it.isNotEmpty() }
            // Every name gets the id from byte 0 and the time of this report, and the name text
            // skips that byte. [7, 'a', 0, 'b'] posts two items, a and b, both with id 7, and an
            // empty value posts an empty list.
            deviceLeAudioBisList.postValue(items.map { AndroidPair(Date(), LeAudioBisItem(v.side(0), it)) })
        },
        DeviceInfoRequest.INFO_CAPACITIES to { v -> deviceCapacities.postValue(DeviceCapacities(v.int())) },
        INFO_GLASS_VERSION to { v -> glassVersion.postValue(String(v)) },
        INFO_GLASS_SN to { v -> glassSn.postValue(String(v)) },
        INFO_VIDEO_LIMIT_TIME to { v -> videoLimitTime.postValue(v.int()) },
        INFO_AUDIO_LIMIT_TIME to { v -> audioLimitTime.postValue(v.int()) },
        INFO_SUPPORT_CALL_RECORD to { v -> supportCallRecord.postValue(v.flag()) },
        INFO_SUPPORT_VOLUME_CONTROL to { v -> isSupportVolumeControl.postValue(v.int()) },
        INFO_GLASS_MODEL to { v -> glassDeviceModel.postValue(String(v)) },
        INFO_SUPPORT_AUDIO to { v -> isSupportAudio.postValue(v.int()) },
        INFO_SUPPORT_APP_LIST to { v -> isSupportAppList.postValue(v.int()) },
        INFO_SUPPORT_DETECTION to { v -> supportDetection.postValue(v.int()) },
        INFO_AUTHORIZATION to { v -> glassAuthorizationInfo.postValue(v.int()) },
        INFO_VOLUME_TYPE to { v -> currentVolumeType.postValue(v.int()) },
        INFO_CURRENT_VOLUME to { v -> currentVolume.postValue(GlassVolume(v.side(0), v.side(1))) },
        INFO_MEDIA_TYPE to { v -> currentMediaType.postValue(v.int()) },
        INFO_CALL_STATE to { v -> callState.postValue(v.int()) },
        INFO_GLASS_SPEED to { v -> glassSpeed.postValue(v.int()) },
        INFO_GLASS_ABILITY to { v ->
            cachedDeviceAbility = v
            // Also kept in the volatile cachedDeviceAbility, so code can read the last ability
            // directly without observing; resetDeviceStatus clears both.
            glassAbility.postValue(v)
        },
        INFO_SUPPORT_OPUS to { v -> isSupportOpus.postValue(v.int()) },
        INFO_GLASS_RESOLUTION to { v -> glassResolution.postValue(v.int()) },
        INFO_DEBUG to { v -> debugInfo.postValue(v) },
        INFO_AI_CHAT_SUPPORT to { v -> aiChatSupport.postValue(v.int()) },
        INFO_AI_KIT_SUPPORT to { v -> aiKitSupport.postValue(v.int()) },
        INFO_EIS_TYPE to { v -> supportEisType.postValue(v.int()) },
        INFO_SUPPORT_LANGUAGE to { v -> supportLanguage.postValue(String(v).split(',').filter { it.isNotEmpty() }) },
        INFO_WIFI_SUPPORT to { v -> wifiSupport.postValue(v.int()) },
        INFO_SCREEN_CONFIG to { v -> screenConfig.postValue(v) },
        INFO_IMAGE_ALGORITHM to { v -> imageAlgorithm.postValue(v.int()) },
        INFO_GLASS_WORK_STATE to { v -> glassWorkState.postValue(v.int()) },
        INFO_GLASS_CAMERA to { v -> glassCamera.postValue(v.int()) },
        INFO_GLASS_MEDIA_COUNT to { v -> glassMediaCount.postValue(v.int()) },
    )

    /** The power entry: left, right and case, -1 for a side not reported. */
    fun power(v: ByteArray) = DevicePower(v.side(0), v.side(1), v.side(2))

    /**
     * Byte 0 is the mode and the rest are the gains; the caller checks for a non-empty value
     * first, since v[0] throws on an empty array.
     */
    private fun eq(v: ByteArray) = RemoteEqSetting(v[0], v.copyOfRange(1, v.size))

    /**
     * Byte 0 becomes an unsigned id, or -1 when the payload is empty; the rest becomes the data,
     * or null when nothing follows byte 0.
     */
    private fun picture(payload: ByteArray) =
        AIPicPackage(payload.side(0), if (payload.size > 1) payload.copyOfRange(1, payload.size) else null)

    /** The unsigned little-endian number held in up to four bytes. */
    private fun ByteArray.int(): Int = long().toInt()

    /**
     * Shifts byte i left by 8 × i, so [0x10, 0x27] gives 10000. Bytes past the eighth are ignored,
     * and int() keeps only the low 32 bits.
     */
    private fun ByteArray.long(): Long = foldIndexed(0L) { i, acc, b -> if (i < 8) acc or ((b.toLong() and 0xFF) shl (8 * i)) else acc }

    /**
     * Reads one byte as 0..255, or -1 past the end, which lets the decoders treat trailing fields
     * as optional.
     */
    private fun ByteArray.side(index: Int): Int = if (index < size) this[index].toInt() and 0xFF else -1

    /**
     * True when the first byte is nonzero; an empty array gives false.
     */
    private fun ByteArray.flag(): Boolean = isNotEmpty() && this[0].toInt() != 0

    /**
     * The INFO_ codes are Bytes so they can key infoHandlers next to DeviceInfoRequest's types; if
     * one equalled a type already in that map, mapOf would keep only the later entry. The NOTIFY_
     * codes are Ints so they match the masked command in onNotify.
     */
    companion object {
        const val INFO_GLASS_VERSION: Byte = 0x80.toByte()
        const val INFO_GLASS_SN: Byte = 0x81.toByte()
        const val INFO_VIDEO_LIMIT_TIME: Byte = 0x82.toByte()
        const val INFO_AUDIO_LIMIT_TIME: Byte = 0x83.toByte()
        const val INFO_SUPPORT_CALL_RECORD: Byte = 0x84.toByte()
        const val INFO_SUPPORT_VOLUME_CONTROL: Byte = 0x85.toByte()
        const val INFO_GLASS_MODEL: Byte = 0x86.toByte()
        const val INFO_SUPPORT_AUDIO: Byte = 0x87.toByte()
        const val INFO_SUPPORT_APP_LIST: Byte = 0x88.toByte()
        const val INFO_CALL_STATE: Byte = 0x89.toByte()
        const val INFO_SUPPORT_DETECTION: Byte = 0x8A.toByte()
        const val INFO_AUTHORIZATION: Byte = 0x8B.toByte()
        const val INFO_VOLUME_TYPE: Byte = 0x8D.toByte()
        const val INFO_CURRENT_VOLUME: Byte = 0x8E.toByte()
        const val INFO_MEDIA_TYPE: Byte = 0x8F.toByte()
        const val INFO_GLASS_SPEED: Byte = 0x90.toByte()
        const val INFO_GLASS_ABILITY: Byte = 0x91.toByte()
        const val INFO_SUPPORT_OPUS: Byte = 0x92.toByte()
        const val INFO_GLASS_RESOLUTION: Byte = 0x93.toByte()
        const val INFO_DEBUG: Byte = 0x94.toByte()
        const val INFO_AI_CHAT_SUPPORT: Byte = 0x95.toByte()
        const val INFO_AI_KIT_SUPPORT: Byte = 0x96.toByte()
        const val INFO_EIS_TYPE: Byte = 0x97.toByte()
        const val INFO_SUPPORT_LANGUAGE: Byte = 0x98.toByte()
        const val INFO_WIFI_SUPPORT: Byte = 0x99.toByte()
        const val INFO_SCREEN_CONFIG: Byte = 0x9A.toByte()
        const val INFO_IMAGE_ALGORITHM: Byte = 0x9B.toByte()
        const val INFO_GLASS_WORK_STATE: Byte = 0x9C.toByte()
        const val INFO_GLASS_CAMERA: Byte = 0x9D.toByte()
        const val INFO_GLASS_MEDIA_COUNT: Byte = 0x9E.toByte()

        const val NOTIFY_CAMERA_TURN_OFF = 0xB0
        const val NOTIFY_AI_CHAT_STATE = 0xB1
        const val NOTIFY_AI_RECORD_DATA = 0xB2
        const val NOTIFY_AI_PICTURE = 0xB3
        const val NOTIFY_CAMERA_PICTURE = 0xB4
        const val NOTIFY_CAMERA_OTA_STATE = 0xB5
        const val NOTIFY_WIFI_CONFIG_STATE = 0xB6
        const val NOTIFY_WIFI_DIRECT_ADDRESS = 0xB7
        const val NOTIFY_WIFI_FILE_ADDRESS = 0xB8
        const val NOTIFY_WIFI_RTSP_ADDRESS = 0xB9
        const val NOTIFY_DELETE_FILE_RESULT = 0xBA
        const val NOTIFY_FORMAT_STORAGE_RESULT = 0xBB
        const val NOTIFY_SK_BIND_RESULT = 0xBC
        const val NOTIFY_SK_RECORD_STATE = 0xBD
        const val NOTIFY_SK_RECORD_DATA = 0xBE
        const val NOTIFY_FINDER = 0xBF
        const val NOTIFY_LIVE_STREAM = 0xE9
    }
}

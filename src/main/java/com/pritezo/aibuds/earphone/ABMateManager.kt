/*
 * Turns app-level actions on the connected glasses or earphones into device requests. Each method
 * builds a Request, mostly with small byte payloads, and passes it to the repository's
 * DeviceCommManager along with a callback object that receives the reply. Older entry points take
 * plain Kotlin lambdas. The internal ones return RxJava Completable or Single sources that send
 * only when subscribed and fail after DEFAULT_TIMEOUT_SECONDS. The repository is the shared state:
 * it owns the comm manager, context and saved recognition choice, and it gets a reference back to
 * this manager at construction. Text goes out as a header holding its UTF-8 byte length, then
 * content in one or more requests.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import androidx.annotation.IntDef
import androidx.lifecycle.LiveData
import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.request.AIChatStateRequest
import com.galvozo.devicemanager.cmd.request.AIRecordStateRequest
import com.galvozo.devicemanager.cmd.request.AncRequest
import com.galvozo.devicemanager.cmd.request.AppSendInfraredCodeRequest
import com.galvozo.devicemanager.cmd.request.AppSendRecordRequest
import com.galvozo.devicemanager.cmd.request.AutoShutdownRequest
import com.galvozo.devicemanager.cmd.request.BindSKRequest
import com.galvozo.devicemanager.cmd.request.CameraRequest
import com.galvozo.devicemanager.cmd.request.DebugRequest
import com.galvozo.devicemanager.cmd.request.DeleteFileRequest
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.galvozo.devicemanager.cmd.request.DeviceStartStreamingRequest
import com.galvozo.devicemanager.cmd.request.EqRequest
import com.galvozo.devicemanager.cmd.request.FactoryResetRequest
import com.galvozo.devicemanager.cmd.request.FinderRequest
import com.galvozo.devicemanager.cmd.request.GlassCameraCloseRequest
import com.galvozo.devicemanager.cmd.request.GlassCameraCoprocessorVersionRequest
import com.galvozo.devicemanager.cmd.request.GlassCameraTurnOnRequest
import com.galvozo.devicemanager.cmd.request.GlassConfigRequest
import com.galvozo.devicemanager.cmd.request.GlassControlRequest
import com.galvozo.devicemanager.cmd.request.GlassFileManageRequest
import com.galvozo.devicemanager.cmd.request.GlassFormatStorageSpaceRequest
import com.galvozo.devicemanager.cmd.request.GlassMediaFileCountRequest
import com.galvozo.devicemanager.cmd.request.GlassSetTimeRequest
import com.galvozo.devicemanager.cmd.request.GlassStartOtaRequest
import com.galvozo.devicemanager.cmd.request.GlassStartRecordAudioRequest
import com.galvozo.devicemanager.cmd.request.GlassStartRecordVideoRequest
import com.galvozo.devicemanager.cmd.request.GlassStorageInfoRequest
import com.galvozo.devicemanager.cmd.request.GlassTranslateRequest
import com.galvozo.devicemanager.cmd.request.GlassWifiConfigRequest
import com.galvozo.devicemanager.cmd.request.GlassWordRequest
import com.galvozo.devicemanager.cmd.request.GlassWorkStateRequest
import com.galvozo.devicemanager.cmd.request.InEarDetectRequest
import com.galvozo.devicemanager.cmd.request.InfraredCodeStudyRequest
import com.galvozo.devicemanager.cmd.request.KeyRequest
import com.galvozo.devicemanager.cmd.request.LanguageRequest
import com.galvozo.devicemanager.cmd.request.MusicControlRequest
import com.galvozo.devicemanager.cmd.request.ReBindSKRequest
import com.galvozo.devicemanager.cmd.request.RetryAuthRequest
import com.galvozo.devicemanager.cmd.request.SpeechRecognitionModeRequest
import com.galvozo.devicemanager.cmd.request.UnBindSKRequest
import com.galvozo.devicemanager.cmd.request.WorkModeRequest
import com.galvozo.devicemanager.models.DevicePower
import com.google.gson.Gson
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * 耳机指令的实现类，统一收口，向上层提供简洁接口
 */
class ABMateManager(earphoneRepository: ABMateDeviceRepository) {
    /**
     * Every request in this class goes through this repository's deviceCommManager, so all methods
     * share its connection and whatever state it keeps.
     */
    private val earphoneRepository: ABMateDeviceRepository
    private val gson: Gson = Gson()

    /**
     * Links the two objects both ways: this manager keeps the repository, and the repository's
     * abMateManager points back here. The link is made before any method can run, so the
     * repository can reach this manager from then on.
     */
    init {
        this.earphoneRepository = earphoneRepository
        earphoneRepository.abMateManager = this
    }


    /**
     * Passes through the repository's LiveData as is; this class never writes to it.
     */
    fun getImageAlgorithm(): LiveData<Int?>? {
        return earphoneRepository.imageAlgorithm
    }


    /**
     * The work mode is narrowed to one byte, so only its low 8 bits reach the device.
     */
    fun setWorkMode(workMode: Int, onResult: (Boolean) -> Unit) {
        val request = WorkModeRequest(workMode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, WorkModeCallback(onResult))
    }

    /**
     * Sends DeviceInfoRequest with selector 1. PowerCallback also receives the comm manager, along
     * with the success and error lambdas.
     */
    fun requirePower(onSuccess: (DevicePower) -> Unit, onError: () -> Unit) {
        val request: DeviceInfoRequest = DeviceInfoRequest(1.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, PowerCallback(earphoneRepository.deviceCommManager, onSuccess, onError))
    }

    /**
     * No callback is passed, so nothing in this method learns of the reply; only the request is
     * sent.
     */
    fun requireCallState() {
        val request = DeviceInfoRequest(0x89.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request)
    }

    /**
     * Sends DeviceInfoRequest with selector 0x8F and no callback, like requireCallState.
     */
    fun requireMediaType() {
        val request: DeviceInfoRequest = DeviceInfoRequest(0x8F.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request)
    }

    fun setEqualizer(mode: Int, gains: ByteArray, onResult: (Boolean) -> Unit) {
        // copyOf gives the request its own array, so changing gains after this call cannot alter
        // what is sent.
        val request: EqRequest = EqRequest.PresetEqRequest(mode.toByte(), gains.copyOf())
        earphoneRepository.deviceCommManager.sendRequest(request, PresetEqCallback(onResult))
    }


    /**
     * The same DeleteFileRequest is used by deleteMediaFileInternal; this version reports through
     * lambdas instead of a Single.
     */
    fun deleteGlassFile(
        fileName: String,
        onSuccess: (Int) -> Unit,
        onFail: (Int) -> Unit
    ) {
        val request = DeleteFileRequest(fileName)
        earphoneRepository.deviceCommManager.sendRequest(request, DeleteFileCallback(onSuccess, onFail))
    }

    /**
     * Sends without a callback, so the caller gets no result.
     */
    fun sendCamera(mode: Int) {
        val request = CameraRequest(mode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request)
    }

    fun retryAuthenticate(mode: Int) {
        val request = RetryAuthRequest(mode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, RetryAuthCallback())
    }

    fun sendAIChatState(mode: Int) {
        val request = AIChatStateRequest(mode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, AIChatStateCallback())
    }

    /**
     * 寻找耳机请求
     * @param mode 是否下发寻找耳机动作
     */
    internal fun finderRequest(mode: Byte): Completable {
        // Completable.create is lazy: the FinderRequest is sent only when subscribed, and again on
        // each new subscription. timeout errors the stream with a TimeoutException if
        // FinderCallback has not ended it within DEFAULT_TIMEOUT_SECONDS.
        return Completable.create { emitter ->
            val request: FinderRequest = FinderRequest(mode)
            earphoneRepository.deviceCommManager.sendRequest(request, FinderCallback(emitter))
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    @Deprecated("仅保证正在开发的APP编译不出错，后面要删除")
    fun findEarPhone(mode: Int) {
        // The mode argument is not used; this always sends 1. onErrorComplete turns timeouts and
        // failures into completion, so subscribe() gets no error to handle.
        finderRequest(1.toByte()).onErrorComplete().subscribe()
    }

    @Deprecated("仅保证正在开发的APP编译不出错，后面要删除")
    fun stopFindEarPhone(mode: Int) {
        // Always sends 0 whatever mode is passed, and swallows errors the same way findEarPhone
        // does.
        finderRequest(0.toByte()).onErrorComplete().subscribe()
    }

    fun setTranslateMode(
        mode: Int,
        onSuccess: (Int) -> Unit,
        onFail: () -> Unit
    ) {
        earphoneRepository.deviceCommManager.sendRequest(
            GlassTranslateRequest(mode.toByte()),
            TranslateCallback(onSuccess, onFail)
        )
    }

    fun setAbMateLanguage(language: Int, onResult: (Boolean) -> Unit) {
        val request = LanguageRequest(language.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, LanguageCallback(onResult))
    }

    /**
     * KeyCallback also receives keyType, so the reply handler knows which key was set; both ints
     * are cut to one byte.
     */
    fun setEarOperation(keyType: Int, keyFunction: Int, onResult: (Boolean) -> Unit) {
        val request = KeyRequest(keyType.toByte(), keyFunction.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, KeyCallback(keyType, onResult))
    }

    //设置眼镜亮度指令
    fun setGlassBrightness(
        value: Int,
        onSuccess: () -> Unit,
        onFail: () -> Unit
    ) {
        // GlassConfigRequest takes a config item id and a payload. Here the item is 0x8C and the
        // payload is the single byte of value.
        val request = GlassConfigRequest(
            0x8C.toByte(),
            byteArrayOf(value.toByte())
        )
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            GlassBrightnessCallback(onSuccess, onFail)
        )

    }


    fun setDetection(
        isOpen: Boolean,
        onSuccess: () -> Unit,
        onFail: () -> Unit
    ) {
        val request = InEarDetectRequest(isOpen)
        earphoneRepository.deviceCommManager.sendRequest(request, InEarDetectCallback(onSuccess, onFail))
    }


    /**
     * Uses the same GlassConfigRequest shape as brightness, with item 0x93 and mode as a one-byte
     * payload.
     */
    fun setGlassResolution(
        mode:Int,
        onResult: (Boolean) -> Unit
    ) {
        val request = GlassConfigRequest(
            0x93.toByte(),
            byteArrayOf(mode.toByte())
        )
        earphoneRepository.deviceCommManager.sendRequest(request, GlassResolutionCallback(onResult))
    }


    fun switchScreen(mode: Int, onResult: (Boolean) -> Unit) {
        val request = GlassConfigRequest(0x9A.toByte(), byteArrayOf(mode.toByte()))
        earphoneRepository.deviceCommManager.sendRequest(request, SwitchScreenCallback(onResult))
    }

    /**
     * 设置限时控制
     * type 为 0 与其他值时下发不同的配置项
     */
    fun setLimitTime(type: Int, duration: Int, onSuccess: () -> Unit, onFail: () -> Unit) {
        // Only type 0 selects item 0x82 with LimitTimeCallback; any other type, for example 1 or
        // -5, selects item 0x83 with LimitTimeOtherCallback. In both cases duration goes as one
        // byte.
        if (type == 0) {
            val request = GlassConfigRequest(0x82.toByte(),  byteArrayOf(duration.toByte()))
            earphoneRepository.deviceCommManager.sendRequest(request, LimitTimeCallback(onSuccess, onFail))
        } else {
            val request = GlassConfigRequest(0x83.toByte(),  byteArrayOf(duration.toByte()))
            earphoneRepository.deviceCommManager.sendRequest(request, LimitTimeOtherCallback(onSuccess, onFail))
        }
    }



    /**
     * 设置音量
     */
    fun setGlassVolume(mode: Int, volume: Int, onSuccess: () -> Unit, onFail: () -> Unit) {
        // The payload is two bytes in this order: mode, then volume. For example, mode 1 and
        // volume 8 give [1, 8].
        val request = GlassConfigRequest(0x8E.toByte(),  byteArrayOf(mode.toByte(), volume.toByte()))
        earphoneRepository.deviceCommManager.sendRequest(request, GlassVolumeCallback(onSuccess, onFail))
    }

    fun setAiServiceAuthed(onSuccess: (() -> Unit)? = null, onFail: (() -> Unit)? = null) {
        // The payload is the fixed pair [1, 1]. Both callbacks default to null, so callers may
        // fire and forget.
        val request = GlassConfigRequest(0x8B.toByte(),  byteArrayOf(1, 1))
        earphoneRepository.deviceCommManager.sendRequest(request, AiServiceAuthCallback(onSuccess, onFail))
    }

    fun setEarphoneMode(mode: Int) {
        // Builds the request through AncRequest's modeRequest factory rather than a constructor.
        val request = AncRequest.modeRequest(mode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, EarphoneModeCallback())
    }

    fun earPhoneReset(
        onSuccess: ((Boolean) -> Unit)? = null
    ) {
        // onSuccess is optional and is handed to FactoryResetCallback as is, including when it is
        // null.
        val request = FactoryResetRequest()
        earphoneRepository.deviceCommManager.sendRequest(request, FactoryResetCallback(onSuccess))
    }

    fun getAIRecordFileList(): String? {
        // Looks in the recordPcm folder under the app's cache directory. The method only reads the
        // folder; it never creates it.
        val dir: File = File(earphoneRepository.context.cacheDir?.absolutePath + "/recordPcm")
        // A missing path, or a path that is a regular file, gives null rather than an empty JSON
        // list.
        if (!dir.exists() || !dir.isDirectory()) {
            return null
        }
        val files: Array<File>? = dir.listFiles()
        // listFiles can return null, for example on an I/O error; that case is treated as an empty
        // folder. Subfolders are skipped by the isFile filter.
        val filePaths: List<String> = if (files != null) {
            files
                .filter { it.isFile }
                .map { it.absolutePath }
        } else {
            emptyList()
        }
        // An empty folder, or one holding only subfolders, also gives null, so callers never see
        // "[]".
        if (filePaths.isEmpty()) {
            return null
        }
        // Gson writes the paths as a JSON string array, in whatever order listFiles returned them.
        return gson.toJson(filePaths)
    }


    /**
     * 关闭相机
     */
    fun turnOffCamera(
        onSuccess: (Int) -> Unit,
        onFail: () -> Unit
    ) {
        val request = GlassCameraCloseRequest()
        earphoneRepository.deviceCommManager.sendRequest(request, TurnOffCameraCallback(onSuccess, onFail))
    }

    /**
     * 控制音乐音量
     */
    fun setVolume(value: Int) {
        // Command 1 carries the volume as a second byte; setVolumeType uses the one-argument form.
        val req: MusicControlRequest =
            MusicControlRequest(1.toByte(), value.toByte())
        earphoneRepository.deviceCommManager.sendRequest(req, SetVolumeCallback())
    }

    /**
     * 控制音乐音量增减
     */
    fun setVolumeType(type: Int) {
        // Type 0 sends command 6; every other value, not just 1, sends command 7.
        val req: MusicControlRequest = MusicControlRequest(
            if (type == 0) 6.toByte() else 7.toByte()
        )
        earphoneRepository.deviceCommManager.sendRequest(req, SetVolumeTypeCallback())
    }

    fun getEq() {
        val req: DebugRequest = DebugRequest(0x22, 0x03)
        earphoneRepository.deviceCommManager.sendRequest(req, GetEqCallback())

    }


    /**
     * 控制耳机音乐播放
     */
    fun controlMusic(type: Int) {
        // Maps the caller's type to a command byte: 1 gives 3, 2 gives 4, 3 gives 5, and anything
        // else, for example 0 or 9, keeps the default 2.
        var action = 2
        when (type) {
            1 -> action = 3
            2 -> action = 4
            3 -> action = 5
        }
        // The chosen action byte goes both into the request and into ControlMusicCallback, so the
        // reply handler knows which command it answers.
        val req = MusicControlRequest(action.toByte())
        earphoneRepository.deviceCommManager.sendRequest(
            req,
            ControlMusicCallback(action.toByte())
        )
    }

    fun deviceShutDown() {
        // Sends AutoShutdownRequest with value 0.
        val req = AutoShutdownRequest(0.toByte())
        earphoneRepository.deviceCommManager.sendRequest(req, ShutDownCallback())

    }


    fun turnOnCamera(
        mode: Int,
        onSuccess: (Int) -> Unit,
        onFail: () -> Unit
    ) {
        val request = GlassCameraTurnOnRequest(mode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, TurnOnCameraCallback(onSuccess, onFail))
    }

    @Deprecated("Coprocessor is queried on connect; use cachedDeviceCoprocessor")
    fun getCameraInfo(
        onSuccess: (Int) -> Unit,
        onFail: () -> Unit
    ) {
        // Sends nothing to the device: it reads the value the comm manager has cached and passes
        // it straight to onSuccess on the caller's thread.
        val variant = earphoneRepository.deviceCommManager.cachedDeviceCoprocessor
        onSuccess(variant)
    }


    fun startVideoRecording(
        onSuccess: (Int?) -> Unit,
        onFail: () -> Unit
    ) {
        val request = GlassStartRecordVideoRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            StartVideoRecordingCallback(onSuccess, onFail)
        )
    }


    /**
     * 开始录音
     */
    fun startAudioRecording(onSuccess: (Int) -> Unit, onFail: () -> Unit) {
        val request = GlassStartRecordAudioRequest()
        earphoneRepository.deviceCommManager.sendRequest(request, StartAudioRecordingCallback(onSuccess, onFail))
    }

    fun setWifiConfig(
        mode: Int,
        ssid: String,
        password: String,
        channel: Int,
        onSuccess: (Int?) -> Unit,
        onFail: () -> Unit
    ) {
        // ssid and password are passed as strings, and channel as a full Int; only mode is
        // narrowed to a byte here.
        val request = GlassWifiConfigRequest(mode.toByte(), ssid, password, channel)
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            WifiConfigCallback(onSuccess, onFail)
        )
    }

    fun startFileManager(onSuccess: (Int?) -> Unit, onFail: () -> Unit) {
        val request = GlassFileManageRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            FileManagerCallback(onSuccess, onFail)
        )
    }

    fun startCameraStreaming(
        onSuccess: (String) -> Unit,
        onFail: () -> Unit
    ) {
        // Passes -1 as the quality, the same value startRtspInternal uses by default.
        val request = DeviceStartStreamingRequest(-1)
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            CameraStreamingCallback(onSuccess, onFail)
        )
    }

    fun getCoprocessorVersion(
        onSuccess: (Boolean) -> Unit,
        onFail: () -> Unit
    ) {
        val request = GlassCameraCoprocessorVersionRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            CoprocessorVersionCallback(onSuccess, onFail)
        )
    }


    /**
     * SOURCE retention keeps these IntDef annotations out of the compiled classes; they only guide
     * lint checks on annotated Int parameters.
     */
    @IntDef(
        WifiFlag.LOCAL_HOTSPOT,
        WifiFlag.STATION,
        WifiFlag.P2P
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class WifiFlag {
        companion object {
            /**
             * The three values are distinct single bits (1, 2, 4), unlike WifiMode below, which
             * counts 0, 1, 2.
             */
            const val LOCAL_HOTSPOT: Int = 0x01
            const val STATION: Int = 0x02
            const val P2P: Int = 0x04
        }
    }

    /**
     * Same three names as WifiFlag, but numbered 0, 1, 2. The two sets must not be mixed: STATION
     * is 0x02 here in WifiFlag and 0x01 here in WifiMode.
     */
    @IntDef(
        WifiMode.LOCAL_HOTSPOT,
        WifiMode.STATION,
        WifiMode.P2P
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class WifiMode {
        companion object {
            const val LOCAL_HOTSPOT: Int = 0x00
            const val STATION: Int = 0x01
            const val P2P: Int = 0x02
        }
    }

    fun getStorageSpaceInfo(
        onSuccess: (Boolean) -> Unit,
        onFail: () -> Unit
    ) {
        val request = GlassStorageInfoRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            StorageSpaceCallback(onSuccess, onFail)
        )
    }

    fun formatStorageSpace(
        onSuccess: (Int?) -> Unit,
        onFail: () -> Unit
    ) {
        val request = GlassFormatStorageSpaceRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            FormatStorageCallback(onSuccess, onFail)
        )
    }

    fun startOta(otaUrl: String, onSuccess: (Int?) -> Unit, onFail: () -> Unit) {
        val request = GlassStartOtaRequest(otaUrl)
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            StartOtaCallback(onSuccess, onFail)
        )
    }

    fun getMediaFileCount(onSuccess: (Int) -> Unit, onFail: () -> Unit) {
        val request = GlassMediaFileCountRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            MediaFileCountCallback(onSuccess, onFail)
        )
    }

    fun setAIRecordState(
        type: Int, state: Int,
        onSuccess: () -> Unit,
        onFail: () -> Unit
    ) {
        Log.d("abMateAIRecord---", type.toString() + "--" + state)
        // The caller's type is 1-based and the request's is 0-based: type 1 goes out as 0 and type
        // 2 as 1. State is sent unchanged as a byte.
        val request: AIRecordStateRequest = AIRecordStateRequest((type - 1).toByte(), state.toByte())
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            AIRecordStateCallback(onSuccess, onFail)
        )
    }

    fun getGlassWorkState(
        onSuccess: (Int?) -> Unit,
        onFail: () -> Unit
    ) {
        val request = GlassWorkStateRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            GlassWorkStateCallback(onSuccess, onFail)
        )
    }

    fun setGlassTime(onSuccess: (Int?) -> Unit, onFail: () -> Unit) {
        val request = GlassSetTimeRequest()
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            GlassTimeCallback(onSuccess, onFail)
        )
    }

    fun setSpeechRecognitionMode(mode: Int, isFromUser: Boolean = false) {
        // The mode actually sent depends on who is calling. A user call with mode 1 saves true,
        // and any other mode saves false.
        var actualMode = mode
        if (isFromUser) {
            // 这是用户设置的，直接保存
            earphoneRepository.openRecognitionMode = (mode == 1)
            actualMode = mode
        } else {
            // 这是模式切换时的内部调用，遵循用户上次的选择
            if (!earphoneRepository.openRecognitionMode) {
                // 如果用户上次选择的是关闭，则强制为模式 0
                actualMode = 0
            }
            // 否则，正常发送请求
        }

        // Worked case: the user earlier sent mode 0, so false was saved. A later internal call
        // with mode 2 sends 0. If the user had chosen 1, the same internal call sends 2.
        val request = SpeechRecognitionModeRequest(actualMode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, SpeechRecognitionCallback())
    }


    fun setWordSpeedRequest(speed: Int, onSuccess: (Int?) -> Unit, onFail: () -> Unit) {
        // The payload is two bytes. Only the first is written with speed; the second keeps
        // ByteBuffer's initial zero. For example, speed 5 gives [5, 0].
        val buffer: ByteBuffer = ByteBuffer.allocate(2)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(speed.toByte())
        // Command 10 sets the speed and command 9 queries it; both travel in GlassWordRequest.
        val request = GlassWordRequest(10.toByte(), buffer.array())
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            WordSpeedCallback(onSuccess, onFail)
        )
    }

    fun queryWordSpeedRequest(onSuccess: (Int?) -> Unit, onFail: () -> Unit) {
        // The query carries a fixed one-byte payload of 0x01.
        val request = GlassWordRequest(9.toByte(), byteArrayOf(0x01))
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            QueryWordSpeedCallback(onSuccess, onFail)
        )
    }
    fun controlWordRequest(isStart: Boolean, onResult: (Int?) -> Unit) {
        // Start and stop are separate commands, 2 and 3, each with a 0x01 payload and its own
        // callback type. onResult is handed to whichever callback matches.
        if (isStart) {
            // 开始滚稿
            val request = GlassControlRequest(2.toByte(), byteArrayOf(0x01))
            earphoneRepository.deviceCommManager.sendRequest(request, ControlWordStartCallback(onResult))
        } else {
            // 停止滚稿
            val request = GlassControlRequest(3.toByte(), byteArrayOf(0x01))
            earphoneRepository.deviceCommManager.sendRequest(request, ControlWordStopCallback(onResult))
        }
    }

    fun sendWordRequest(word: String, onResult: (Boolean) -> Unit) {
        // 获取硬件对象的最大分包大小
        val maxPacketSize = earphoneRepository.deviceCommManager.maxPacketSize

        // 发送首包数据
        val buffer: ByteBuffer = ByteBuffer.allocate(4)
        // putInt writes all four bytes of the length, low byte first, filling the 4-byte buffer
        // exactly.
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        // The length counts the UTF-8 bytes sent later. For example, "你好" gives 6 here, matching
        // 6 bytes of content.
        buffer.putInt(word.toByteArray(Charsets.UTF_8).size) // 文本长度占4个字节
        // Command 1 is the header. It carries only the length, not the text.
        val request = GlassWordRequest(1.toByte(), buffer.array())
        // The callback receives the word, the packet size read at call time, this manager and
        // onResult; what is sent after the header is up to that callback.
        earphoneRepository.deviceCommManager.sendRequest(
            request,
            SendWordCallback(word, maxPacketSize, this, onResult)
        )
    }


    // 发送文本内容
    internal fun sendWordContent(word: String, onResult: (Boolean) -> Unit) {
        // 编码文本为字节数组
        val bytes = word.toByteArray(Charsets.UTF_8)
        // The buffer holds exactly the UTF-8 bytes. Byte order does not affect put of a byte
        // array, so the array sent equals bytes. The whole text goes in one command 2 request,
        // with no splitting.
        val buffer: ByteBuffer = ByteBuffer.allocate(bytes.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(bytes)
        // 发送文本内容
        val request = GlassWordRequest(2.toByte(), buffer.array())
        earphoneRepository.deviceCommManager.sendRequest(request, SendWordContentCallback(onResult))
    }

    // 将文本按MTU分包并发送
    internal fun sendWordContentInPackets(word: String, maxMtu: Int, onResult: (Boolean) -> Unit) {
        // 每个包留出12字节的开销，有效数据长度至少为1
        val maxPayloadSize = (maxMtu - 12).coerceAtLeast(1)

        // 将文本按maxPayloadSize字节分块
        val chunks: List<String> = chunkByUtf8Bytes(word, maxPayloadSize)

        // 文本为空时直接回调失败
        if (chunks.isEmpty()) {
            // An empty word yields no chunks, so the caller is told false and no request is sent.
            onResult(false)
            return
        }

        // 发送第一块开始
        sendWordContentPacketAtIndex(chunks, 0, onResult)
    }

    /**
     * index must be a valid position in chunks; otherwise chunks[index] throws before anything is
     * sent. Each chunk goes as its own command 2 request, and SendWordPacketCallback gets the
     * index, the full list, onResult and this manager.
     */
    internal fun sendWordContentPacketAtIndex(chunks: List<String>, index: Int, onResult: (Boolean) -> Unit) {
        // 构建要发送的数据
        val bytes = chunks[index].toByteArray(Charsets.UTF_8)
        // As in sendWordContent, the little-endian order has no effect on a byte-array put, so the
        // payload is the chunk's UTF-8 bytes unchanged.
        val buffer: ByteBuffer = ByteBuffer.allocate(bytes.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(bytes)
        // 创建请求
        val request = GlassWordRequest(2.toByte(), buffer.array())
        earphoneRepository.deviceCommManager.sendRequest(request, SendWordPacketCallback(index, chunks, onResult, this))
    }

    /**
     * 设备绑定SK
     */
    fun sendBindSk(platform: Int, token: String, onSuccess: (Boolean) -> Unit, onFail: () -> Unit) {
        // For all three SK calls the token goes as UTF-8 bytes, with the platform cut to one byte.
        val request = BindSKRequest(platform.toByte(), token.toByteArray(Charsets.UTF_8))
        earphoneRepository.deviceCommManager.sendRequest(request, BindSkCallback(onSuccess, onFail))
    }

    fun reBindSk(platform: Int, token: String, onSuccess: (Boolean) -> Unit, onFail: () -> Unit) {
        val request = ReBindSKRequest(platform.toByte(), token.toByteArray(Charsets.UTF_8))
        earphoneRepository.deviceCommManager.sendRequest(request, ReBindSkCallback(onSuccess, onFail))
    }

    fun unBindSK(platform: Int, token: String, onSuccess: (Boolean) -> Unit, onFail: () -> Unit) {
        val request = UnBindSKRequest(platform.toByte(), token.toByteArray(Charsets.UTF_8))
        earphoneRepository.deviceCommManager.sendRequest(request, UnBindSkCallback(onSuccess, onFail))
    }


    /**
     * 下发红外指令
     */
    fun sendAppInfraredCode(infraredCode: String, onSuccess: (Boolean) -> Unit, onFail: () -> Unit) {
        // The code string is sent as its UTF-8 bytes; it is not parsed or checked here.
        val request = AppSendInfraredCodeRequest(infraredCode.toByteArray(Charsets.UTF_8))
        earphoneRepository.deviceCommManager.sendRequest(request, AppInfraredCodeCallback(onSuccess, onFail))
    }

    /**
     * 进入红外学习模式
     */
    fun sendInfraredCodeStudy(mode: Int, onSuccess: (Boolean) -> Unit, onFail: () -> Unit) {
        val request = InfraredCodeStudyRequest(mode.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, InfraredCodeStudyCallback(onSuccess, onFail))
    }

    /**
     * 录音状态切换
     */
    fun sendAppRecordState(state: Int, onSuccess: (Boolean) -> Unit, onFail: () -> Unit) {
        val request = AppSendRecordRequest(state.toByte())
        earphoneRepository.deviceCommManager.sendRequest(request, AppRecordStateCallback(onSuccess, onFail))
    }

    /**
     * 设置WIFI
     */
    internal fun setWifiConfigInternal(
        mode: Int,
        ssid: String,
        password: String,
        channel: Int
    ): Completable {
        // The request is sent only on subscription. The log line prints "***" in place of the
        // password, so the real password never reaches the log.
        return Completable.create { emitter ->
            Timber.tag(TAG).i("setWifiConfig mode:%d ssid:%s password:%s channel:%d", mode, ssid, "***", channel)
            val request = GlassWifiConfigRequest(mode.toByte(), ssid, password, channel)
            earphoneRepository.deviceCommManager.sendRequest(
                request,
                WifiConfigInternalCallback(emitter)
            )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 进入文件管理
     */

    internal fun startPullFileInternal(): Completable {
        // Sends the same GlassFileManageRequest as startFileManager, but reports through a
        // Completable that times out after DEFAULT_TIMEOUT_SECONDS.
        return Completable.create { emitter ->
                Timber.tag(TAG).i("startPullFile")
                val request = GlassFileManageRequest()
                earphoneRepository.deviceCommManager.sendRequest(
                    request,
                    PullFileCallback(emitter)
                )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 开启实时流
     */
    internal fun startRtspInternal(quality: Int = -1): Completable {
        // quality defaults to -1, the same value startCameraStreaming sends.
        return Completable.create { emitter ->
            Timber.tag(TAG).i("startRtsp")
            val request = DeviceStartStreamingRequest(quality)
            earphoneRepository.deviceCommManager.sendRequest(
                request,
                object : DeviceCommManager.RequestCallback {
                    override fun onComplete(request: Request, result: Any?) {
                        Timber.tag(TAG).i("startRtsp result:%s", result)
                        // Only an Int reply is read as a status code. null or any other type fails
                        // the stream with WKOperationException.
                        if (result !is Int) {
                            emitter.tryOnError(WKOperationException(cause = IllegalStateException("startRtsp invalid result:$result")))
                            return
                        }
                        // Status 0 completes. Statuses 1, 3 and 5 fail with
                        // WKFileTransferException(10), status 4 with WKFileTransferException(5),
                        // status 6 with WKUnsupportedException, and anything else, such as 2, with
                        // WKOperationException.
                        when (result) {
                            0 -> {
                                // tryOnError is used for the failure branches because it does
                                // nothing if the stream has already ended or been disposed, for
                                // example by the outer timeout. In those cases the error is not
                                // sent to the RxJava global error handler.
                                emitter.onComplete()
                            }

                            1 -> {
                                emitter.tryOnError(WKFileTransferException(10))
                            }

                            3 -> {
                                emitter.tryOnError(WKFileTransferException(10))
                            }

                            4 -> {
                                emitter.tryOnError(WKFileTransferException(5))
                            }

                            5 -> {
                                emitter.tryOnError(WKFileTransferException(10))
                            }

                            6 -> {
                                emitter.tryOnError(WKUnsupportedException())
                            }

                            else -> {
                                emitter.tryOnError(
                                    WKOperationException(cause = IllegalStateException("startRtsp result:$result"))
                                )
                            }
                        }
                    }

                    // The comm manager's own timeout also fails the stream. Whichever timeout
                    // fires first wins, and the later signal is dropped by tryOnError.
                    override fun onTimeout(request: Request) {
                        Timber.tag(TAG).w("startRtsp timeout")
                        emitter.tryOnError(TimeoutException())
                    }
                }
            )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 开启直播
     */
    internal fun startLiveInternal(): Completable {
        return Completable.create { emitter ->
            Timber.tag(TAG).i("startLive")
            // Uses the live factory of DeviceStartStreamingRequest instead of passing a quality.
            val request = DeviceStartStreamingRequest.live()
            earphoneRepository.deviceCommManager.sendRequest(
                request,
                object : DeviceCommManager.RequestCallback {
                    override fun onComplete(request: Request, result: Any?) {
                        Timber.tag(TAG).i("startLive result:%s", result)
                        if (result !is Int) {
                            emitter.tryOnError(WKOperationException(cause = IllegalStateException("startLive invalid result:$result")))
                            return
                        }
                        // The reply packs two fields: status in the low byte and implLevel in the
                        // next byte. For example, 0x0201 gives status 1 and implLevel 2, which
                        // fails with WKFileTransferException(10). implLevel is only logged.
                        val status = result and 0xFF
                        val implLevel = (result shr 8) and 0xFF
                        Timber.tag(TAG).i("startLive status:%d implLevel:%d", status, implLevel)
                        // Unlike startRtsp, status 2 is mapped here to WKFileTransferException(2).
                        // There is no branch for 6, so 6 falls into the generic
                        // WKOperationException.
                        when (status) {
                            0 -> {
                                emitter.onComplete()
                            }

                            1 -> {
                                emitter.tryOnError(WKFileTransferException(10))
                            }

                            2 -> {
                                emitter.tryOnError(WKFileTransferException(2))
                            }

                            3 -> {
                                emitter.tryOnError(WKFileTransferException(10))
                            }

                            4 -> {
                                emitter.tryOnError(WKFileTransferException(5))
                            }

                            5 -> {
                                emitter.tryOnError(WKFileTransferException(10))
                            }

                            else -> {
                                emitter.tryOnError(
                                    WKOperationException(cause = IllegalStateException("startLive status:$status"))
                                )
                            }
                        }
                    }

                    override fun onTimeout(request: Request) {
                        Timber.tag(TAG).w("startLive timeout")
                        emitter.tryOnError(TimeoutException())
                    }
                }
            )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 更新固件
     */
    internal fun startOtaInternal(url: String): Completable {
        // The URL is written to the log in full, then sent unchanged in GlassStartOtaRequest.
        return Completable.create { emitter ->
                Timber.tag(TAG).i("startOta url:%s", url)
                val request = GlassStartOtaRequest(url)
                earphoneRepository.deviceCommManager.sendRequest(
                    request,
                    StartOtaInternalCallback(emitter)
                )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 获取媒体文件总数
     */
    internal fun getMediaFileCountInternal(): Single<Int> {
        // Single.create sends on each subscription. MediaFileCountInternalCallback must emit the
        // count or an error before the 11-second timeout.
        return Single.create { emitter ->
            Timber.tag(TAG).i("getMediaFileCount")
            val request = GlassMediaFileCountRequest()
            earphoneRepository.deviceCommManager.sendRequest(
                request,
                MediaFileCountInternalCallback(emitter)
            )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 关闭相机
     */
    internal fun turnOffSubSystem(): Completable {
        // Sends the same GlassCameraCloseRequest as turnOffCamera, but as a Completable with a
        // timeout.
        return Completable.create { emitter ->
                Timber.tag(TAG).i("turnOffSubSystem")
                val request = GlassCameraCloseRequest()
                earphoneRepository.deviceCommManager.sendRequest(
                    request,
                    TurnOffSubSystemCallback(emitter)
                )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 删除指定的多媒体文件
     */
    internal fun deleteMediaFileInternal(fileName: String): Single<Int> {
        // fileName is also passed to DeleteMediaFileCallback, so the reply handler knows which
        // file the answer is for.
        return Single.create { emitter ->
                Timber.tag(TAG).i("deleteMediaFile name:%s", fileName)
                val request = DeleteFileRequest(fileName)
                earphoneRepository.deviceCommManager.sendRequest(
                    request,
                    DeleteMediaFileCallback(fileName, emitter)
                )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    /**
     * 清空所有媒体文件
     */
    internal fun clearMediaFileInternal(): Single<Int> {
        return Single.create { emitter ->
                Timber.tag(TAG).i("clearMediaFileInternal")
                // A null file name in DeleteFileRequest is how this method asks for every media
                // file to be cleared; deleteMediaFileInternal passes a real name instead.
                val request = DeleteFileRequest(null)
                earphoneRepository.deviceCommManager.sendRequest(
                    request,
                    ClearMediaFileCallback(emitter)
                )
        }.timeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }



    /**
     * Tells the device how far the phone got with pulling one media file.
     */
    internal fun updateMediaFileProgressInternal(id: Int, progress: Int): Completable {
        // fromAction completes as soon as sendRequest returns, with no callback, so completion
        // does not mean the device has taken the update.
        return Completable.fromAction {
            // The payload is five bytes: the id as four little-endian bytes, then progress cut to
            // one byte. For example, id 1 and progress 50 give [1, 0, 0, 0, 50].
            val request = GlassControlRequest(FILE_CONTROL_PROGRESS, id.toLittleEndian() + progress.toByte())
            earphoneRepository.deviceCommManager.sendRequest(request)
        }
    }

    /**
     * Tells the device that one media file is saved on the phone, with its path and size.
     */
    internal fun onMediaFileDownloadedInternal(id: Int, path: String, size: Long): Completable {
        return Completable.fromAction {
            // The payload is id (4 bytes LE), then size as an Int (4 bytes LE), then the path's
            // UTF-8 bytes. size is narrowed with toInt, so only its low 32 bits are sent.
            val payload = id.toLittleEndian() + size.toInt().toLittleEndian() + path.toByteArray(Charsets.UTF_8)
            earphoneRepository.deviceCommManager.sendRequest(GlassControlRequest(FILE_CONTROL_DOWNLOADED, payload))
        }
    }

    /**
     * Always returns four bytes, low byte first. For example, 0x12345678 becomes [0x78, 0x56,
     * 0x34, 0x12].
     */
    private fun Int.toLittleEndian(): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this).array()

    /**
     * Splits text into pieces whose UTF-8 size stays within maxBytes, without ever cutting a code
     * point. Empty text gives an empty list.
     */
    private fun chunkByUtf8Bytes(text: String, maxBytes: Int): List<String> {
        val chunks = ArrayList<String>()
        val current = StringBuilder()
        var currentBytes = 0
        var i = 0
        while (i < text.length) {
            // charCount is 2 for a surrogate pair, so a 4-byte character such as an emoji is
            // measured and moved as one unit.
            val len = Character.charCount(text.codePointAt(i))
            val cpBytes = text.substring(i, i + len).toByteArray(Charsets.UTF_8).size
            // Starts a new chunk only when the next code point would overflow and the current
            // chunk is non-empty. Trace with "a你b" and maxBytes 3: "a" (1 byte) is flushed before
            // "你" (3 bytes), and "你" before "b", giving ["a", "你", "b"]. A single code point
            // larger than maxBytes still forms its own chunk.
            if (currentBytes + cpBytes > maxBytes && current.isNotEmpty()) {
                chunks.add(current.toString())
                current.setLength(0)
                currentBytes = 0
            }
            current.append(text, i, i + len)
            currentBytes += cpBytes
            i += len
        }
        // Flushes the last partial chunk; without this the tail of the text would be lost.
        if (current.isNotEmpty()) chunks.add(current.toString())
        return chunks
    }

    /**
     * Exposes the same repository instance this manager sends through, not a copy.
     */
    val repository: ABMateDeviceRepository
        get() = earphoneRepository


    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        ImageAlgorithm.GENERIC,
        ImageAlgorithm.ALLWINNER_PARAM_1,
        ImageAlgorithm.ALLWINNER_PARAM_2
    )
    /**
     * An IntDef group of three ints, 0 to 2, checked only at source level like the Wifi groups.
     */
    annotation class ImageAlgorithm {
        companion object {
            const val GENERIC: Int = 0
            const val ALLWINNER_PARAM_1: Int = 1
            const val ALLWINNER_PARAM_2: Int = 2
        }
    }

    companion object {
        private const val TAG = "AbMate#Manager"
        /**
         * Every Rx wrapper in this class shares this 11-second limit, measured from subscription.
         */
        private const val DEFAULT_TIMEOUT_SECONDS: Long = 11

        /** The status of an answer that the device took. */
        const val RESPONSE_CODE_SUCCESS = 0

        /**
         * These two command ids are used by the file-progress and file-downloaded
         * GlassControlRequests, alongside the text-scroll commands 2 and 3 sent through the same
         * request type.
         */
        private const val FILE_CONTROL_PROGRESS: Byte = 0x10
        private const val FILE_CONTROL_DOWNLOADED: Byte = 0x11
    }

}

/*
 * Turns an AI chat intent, keyed by its trimmed type string, into an earphone, camera or media
 * action and reports exactly one finished AIChatModel for it. handleCommand dispatches on the
 * type. Some types only report a fixed outcome, some call the manager held in MyApplication or
 * MediaController, and media capture first checks battery and storage. Every outcome, whether from
 * the synchronous path, a success or failure callback, or the exception handler, goes through
 * setAIChatModel and emit. These share a per-call AtomicBoolean, so only the first report is
 * delivered. The delivered model gets the session and request ids, is filtered by isCurrent on the
 * UI thread, then goes to onResult and, as JSON, to aiVoiceChat.
 */
package com.pritezo.aibuds.earphone

import android.util.Log
import com.aliyun.alink.linksdk.tools.ThreadTools
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.Utils
import com.pritezo.aibuds.model.AIChatModel
import com.pritezo.aibuds.model.AIVolume
import com.pritezo.aibuds.utils.MediaController
import com.pritezo.aikit.model.AiChatResult
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A singleton whose only shared state is the Gson instance; per-command state lives in locals of
 * each handleCommand call.
 */
object IntentCommand {

    /**
     * Unlike the other command strings this one is public, so code outside this object can match
     * against it.
     */
    const val COMMAND_PHOTO_UNDERSTAND = "photo.understand"

    //拍照
    private const val COMMAND_PHOTO_START = "photo.start"
    /**
     * Handled by reporting success only; no phone-finding action is started here.
     */
    private const val COMMAND_FIND_PHONE = "find.phone"

    //停止找手机
    private const val COMMAND_STOP_PHONE = "stop.phone"
    /**
     * Grouped with voice.clone and device.battery, which all report failure without doing
     * anything.
     */
    private const val COMMAND_ROLE_SET = "role.set"

    //播放音乐
    private const val COMMAND_MUSIC_PLAY = "music.play"

    // 播放下一首
    private const val COMMAND_MUSIC_NEXT = "music.next"

    // 播放上一首
    private const val COMMAND_MUSIC_PRE = "music.prev"

    //停止音乐
    private const val COMMAND_MUSIC_STOP = "music.stop"

    //音量调大
    private const val COMMAND_VOLUME_UP = "volume.up"

    //    设置音量
    private const val COMMAND_VOLUME_SET = "volume.set"

    //音量调小
    private const val COMMAND_VOLUME_DOWN = "volume.down"

    //    查询电量
    private const val COMMAND_QUERY_BATTERY = "device.battery"

    //   关机
    private const val COMMAND_DEVICE_SHUTDOWN = "device.shutdown"

    //   退出
    private const val COMMAND_DIALOG_EXIT = "dialog.exit"

    /**
     * video.stop is the only capture command that skips the battery and storage checks.
     */
    private const val COMMAND_VIDEO_START = "video.start"
    private const val COMMAND_VIDEO_STOP = "video.stop"
    private const val COMMAND_START_RECORD = "recording.start"
    private const val COMMAND_VOICE_CLONE = "voice.clone"

    /**
     * Storage minimums compared against the glasses' reported free space: video needs 20 MB, while
     * photo, photo understanding and audio recording need 5 MB.
     */
    private const val MIN_PHOTO_AUDIO_STORAGE_MB = 5
    private const val MIN_VIDEO_STORAGE_MB = 20
    /**
     * Placed in the model's answer on a failed pre-check; only the power reason also carries the
     * battery limit.
     */
    private const val FAILURE_REASON_POWER = "power"
    private const val FAILURE_REASON_STORAGE = "storage"

    /**
     * Used to parse volume JSON and to read the storage info object as a JSON tree.
     */
    private val gson = Gson()


    /**
     * Returns as soon as the action is started; asynchronous commands report later from their
     * callbacks. A type not listed in the when produces no result at all, because the when has no
     * else branch.
     */
    fun handleCommand(
        intent: AiChatResult.OnIntent,
        sessionId: String? = null,
        isCurrent: (AIChatModel) -> Boolean = { true },
        onResult: (AIChatModel) -> Unit = {},
    ) {
        val requestId = intent.requestId
        // Shared by every report path of this one call; the first to flip it wins and later
        // reports are dropped.
        val emitResult = AtomicBoolean(false)
        try {
            val type = intent.intent.trim()
            // location.query skips the when entirely and reports success at once, carrying the
            // user's query as the question.
            if (isFlutterOnlyIntent(type)) {
                emit(
                    emitResult,
                    sessionId,
                    requestId,
                    isCurrent,
                    onResult,
                    buildFlutterOnlyIntentModel(intent),
                )
                return
            }
            when (type) {
                // These types always report isSuccess false with no device call.
                COMMAND_VOICE_CLONE, COMMAND_ROLE_SET, COMMAND_QUERY_BATTERY ->
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)

                // Volume up passes 0 and volume down passes 1; success reflects only that a
                // manager exists, not the outcome of setVolumeType.
                COMMAND_VOLUME_UP -> {
                    MyApplication.abMateManager?.setVolumeType(0)
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, MyApplication.abMateManager != null)
                }

                COMMAND_VOLUME_DOWN -> {
                    MyApplication.abMateManager?.setVolumeType(1)
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, MyApplication.abMateManager != null)
                }

                COMMAND_VOLUME_SET -> {
                    // A null value or unparsable JSON yields an empty list and so a failure
                    // report. Example: {"control":"call","volume":"40"} becomes one entry, applied
                    // as mode 2 at volume 40.
                    val volumes = intent.value?.let { parseAIVolumeList(it) } ?: emptyList()
                    val manager = MyApplication.abMateManager
                    // All entries are validated before any is applied, so a single non-numeric
                    // volume such as "loud" means no volume is changed.
                    if (manager == null || volumes.isEmpty() || volumes.any { it.volume.toIntOrNull() == null }) {
                        setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                        return
                    }

                    // Report success only once every volume has been applied
                    val pendingCount = AtomicInteger(volumes.size)
                    // Only successes decrement the counter. With two entries where both succeed,
                    // it goes 2 to 1 to 0 and reports true. If the first fails, onFail reports
                    // false and the count never reaches 0.
                    volumes.forEach { aiVolume ->
                        manager.setGlassVolume(
                            mode = controlToVolumeMode(aiVolume.control),
                            volume = aiVolume.volume.toInt(),
                            onSuccess = {
                                if (pendingCount.decrementAndGet() == 0) {
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                                }
                            },
                            onFail = {
                                setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                            },
                        )
                    }
                }

                // When the battery or storage check fails, canStartMediaIntentOrEmit has already
                // reported the failure, so this branch does nothing more.
                COMMAND_PHOTO_START -> {
                    if (canStartMediaIntentOrEmit(emitResult, sessionId, requestId, isCurrent, onResult, type)) {
                        val manager = MyApplication.abMateManager
                        if (manager == null) {
                            setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                        } else {
                            manager.turnOnCamera(
                                mode = 0,
                                onSuccess = { result ->
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, result == 0)
                                },
                                onFail = {
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                                },
                            )
                        }
                    }
                }

                COMMAND_PHOTO_UNDERSTAND -> {
                    Log.d("IntentCommand----", "COMMAND_PHOTO_UNDERSTAND")
                    if (canStartMediaIntentOrEmit(emitResult, sessionId, requestId, isCurrent, onResult, type)) {
                        // The flag is set before the camera request and cleared on every failure
                        // path (no manager, nonzero result code, onFail). It therefore stays true
                        // only when the camera returned 0.
                        intent.consumed = true
                        val manager = MyApplication.abMateManager
                        if (manager == null) {
                            intent.consumed = false
                            setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                        } else {
                            manager.turnOnCamera(
                                mode = 1,
                                onSuccess = { result ->
                                    if (result != 0) intent.consumed = false
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, result == 0)
                                },
                                onFail = {
                                    intent.consumed = false
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                                },
                            )
                        }
                    }
                }

                COMMAND_VIDEO_START -> {
                    if (canStartMediaIntentOrEmit(emitResult, sessionId, requestId, isCurrent, onResult, type)) {
                        val manager = MyApplication.abMateManager
                        if (manager == null) {
                            setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                        } else {
                            manager.startVideoRecording(
                                onSuccess = { result ->
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, result == 0)
                                },
                                onFail = {
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                                },
                            )
                        }
                    }
                }

                // Stopping needs no pre-check; a result code of 0 counts as success, as with the
                // other camera calls.
                COMMAND_VIDEO_STOP -> {
                    val manager = MyApplication.abMateManager
                    if (manager == null) {
                        setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                    } else {
                        manager.turnOffCamera(
                            onSuccess = { result ->
                                setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, result == 0)
                            },
                            onFail = {
                                setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                            },
                        )
                    }
                }

                COMMAND_START_RECORD -> {
                    if (canStartMediaIntentOrEmit(emitResult, sessionId, requestId, isCurrent, onResult, type)) {
                        val manager = MyApplication.abMateManager
                        if (manager == null) {
                            setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                        } else {
                            manager.startAudioRecording(
                                onSuccess = { result ->
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, result == 0)
                                },
                                onFail = {
                                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, false)
                                },
                            )
                        }
                    }
                }

                COMMAND_MUSIC_PLAY -> {
                    Log.d("IntentCommand---", "COMMAND_MUSIC_PLAY")
                    // If application is null, the !! throws; the catch below then reports failure
                    // for this type.
                    MediaController.play(MyApplication.application!!)
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                }

                // Like stop.phone, this only reports success; no action is taken in this code.
                COMMAND_FIND_PHONE -> {
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                }

                COMMAND_STOP_PHONE -> {
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                }

                COMMAND_DEVICE_SHUTDOWN -> {
                    // The success result is queued before the shutdown request is sent, and it
                    // reports success even when the manager is null.
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                    MyApplication.abMateManager?.deviceShutDown()
                }

                COMMAND_MUSIC_STOP -> {
                    Log.d("IntentCommand----", "COMMAND_MUSIC_STOP")
                    MediaController.pause(MyApplication.application!!)
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                }

                COMMAND_MUSIC_PRE -> {
                    Log.d("IntentCommand----", "COMMAND_MUSIC_PRE")
                    MediaController.previous(MyApplication.application!!)
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                }

                COMMAND_MUSIC_NEXT -> {
                    Log.d("IntentCommand----", "COMMAND_MUSIC_NEXT")
                    MediaController.next(MyApplication.application!!)
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                }

                COMMAND_DIALOG_EXIT -> {
                    Log.d("IntentCommand---", "COMMAND_DIALOG_EXIT")
                    setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, type, true)
                }
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown during dispatch; exceptions inside asynchronous
            // callbacks are not caught here. If a result was already emitted, this failure report
            // is dropped by emitResult.
            Log.e("IntentCommand", "执行意图失败", e)
            setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, intent.intent.trim(), false)
        }
    }

    // Delivers at most one result per command
    private fun emit(
        emitResult: AtomicBoolean,
        sessionId: String?,
        requestId: String?,
        isCurrent: (AIChatModel) -> Boolean,
        onResult: (AIChatModel) -> Unit,
        result: AIChatModel,
    ) {
        // compareAndSet makes the check and the claim one atomic step, so callbacks racing on
        // different threads still deliver at most one result.
        if (!emitResult.compareAndSet(false, true)) return
        result.sessionId = sessionId
        result.requestId = requestId
        emitAIChatModel(result, isCurrent, onResult)
    }

    /**
     * Builds a finished model of type 1. The content goes into answer, and failureLimit goes into
     * minimumBatteryPercent, which is non-null only for the power failure.
     */
    private fun setAIChatModel(
        emitResult: AtomicBoolean,
        sessionId: String?,
        requestId: String?,
        isCurrent: (AIChatModel) -> Boolean,
        onResult: (AIChatModel) -> Unit,
        intentType: String,
        success: Boolean,
        content: String = "",
        failureLimit: Int? = null,
    ) {
        emit(
            emitResult = emitResult,
            sessionId = sessionId,
            requestId = requestId,
            isCurrent = isCurrent,
            onResult = onResult,
            result = AIChatModel(
                0,
                type = 1,
                intentType = intentType,
                isFinish = true,
                isSuccess = success,
                answer = content,
                minimumBatteryPercent = failureLimit,
            ),
        )
    }

    /**
     * Binds this call's emit arguments into the failure callback, so a failed check both reports
     * and returns false.
     */
    private fun canStartMediaIntentOrEmit(
        emitResult: AtomicBoolean,
        sessionId: String?,
        requestId: String?,
        isCurrent: (AIChatModel) -> Boolean,
        onResult: (AIChatModel) -> Unit,
        intentType: String,
    ): Boolean {
        return canStartMediaIntent(
            intentType = intentType,
            power = Utils.getCurrentPower(),
            minimumBatteryPercent = CaptureConstraintsManager.minimumBatteryPercent,
            freeSpaceMb = ::getLatestFreeSpaceMb,
        ) { isIntent, answer, failureLimit ->
            setAIChatModel(emitResult, sessionId, requestId, isCurrent, onResult, intentType, isIntent, answer, failureLimit)
        }
    }

    /**
     * Only location.query takes the early path in handleCommand.
     */
    internal fun isFlutterOnlyIntent(intentType: String): Boolean {
        return intentType == "location.query"
    }

    internal fun buildFlutterOnlyIntentModel(intent: AiChatResult.OnIntent): AIChatModel {
        val intentType = intent.intent.trim()
        // The query is kept only for location.query; a null query becomes an empty string.
        val query = if (intentType == "location.query") {
            intent.query?.trim().orEmpty()
        } else {
            ""
        }
        return AIChatModel(
            0,
            type = 1,
            question = query,
            answer = "",
            intentType = intentType,
            isFinish = true,
            isSuccess = true,
        )
    }

    internal fun canStartMediaIntent(
        intentType: String,
        power: Int,
        minimumBatteryPercent: Int,
        freeSpaceMb: () -> Int,
        emitFailure: (Boolean, String, Int?) -> Unit,
    ): Boolean {
        // Battery is checked before storage. Example: power 15 with a minimum of 20 reports
        // "power" with limit 20 and returns false.
        if (power < minimumBatteryPercent) {
            emitFailure(false, FAILURE_REASON_POWER, minimumBatteryPercent)
            return false
        }

        // A storage failure carries a null limit, because no battery minimum applies.
        if (!hasEnoughStorageForIntent(intentType, freeSpaceMb())) {
            emitFailure(false, FAILURE_REASON_STORAGE, null)
            return false
        }

        return true
    }

    internal fun hasEnoughStorageForIntent(intentType: String, freeSpaceMb: Int): Boolean {
        // Types without a storage minimum return true at once. Example: 12 MB free fails
        // video.start (12 < 20) but passes photo.start (12 >= 5).
        val minimumMb = when (intentType) {
            COMMAND_VIDEO_START -> MIN_VIDEO_STORAGE_MB
            COMMAND_PHOTO_START, COMMAND_PHOTO_UNDERSTAND, COMMAND_START_RECORD ->
                MIN_PHOTO_AUDIO_STORAGE_MB

            else -> return true
        }
        return freeSpaceMb >= minimumMb
    }

    private fun getLatestFreeSpaceMb(): Int {
        // A null manager, repository, storage info or value yields 0 MB, which fails every media
        // storage check.
        val value = MyApplication.abMateManager
            ?.repository
            ?.glassStorageInfo
            ?.value
            ?: return 0
        return runCatching {
            // Serializes whatever object the storage info holds into a JSON tree and reads
            // freeSpaceMb. A missing or JSON-null field gives 0, and a non-object value throws,
            // which runCatching logs and turns into 0.
            val jsonObject = gson.toJsonTree(value).asJsonObject
            val element = jsonObject["freeSpaceMb"]
            if (element == null || element.isJsonNull) 0 else element.asInt
        }.onFailure {
            Log.e("IntentCommand", "getLatestFreeSpaceMb error: ${it.message}", it)
        }.getOrDefault(0)
    }

    private fun parseAIVolumeList(json: String): List<AIVolume> {
        val trimmed = json.trim()
        return try {
            // Accepts either a JSON array of volume entries or a single object, which is wrapped
            // in a one-element list.
            if (trimmed.startsWith("[")) {
                // An anonymous TypeToken subclass keeps the List element type that Gson needs to
                // build AIVolume items.
                val listType = object : TypeToken<List<AIVolume>>() {}.type
                gson.fromJson(trimmed, listType) ?: emptyList()
            } else {
                listOf(gson.fromJson(trimmed, AIVolume::class.java))
            }
        } catch (e: Exception) {
            Log.e("IntentCommand", "parseAIVolumeList error: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Matching ignores case. "call" maps to mode 2 and "system" to mode 0, while null or any other
     * control falls back to mode 1.
     */
    private fun controlToVolumeMode(control: String?): Int {
        return when (control?.lowercase(Locale.getDefault())) {
            "call" -> 2
            "system" -> 0
            else -> 1
        }
    }

    private fun emitAIChatModel(
        result: AIChatModel,
        isCurrent: (AIChatModel) -> Boolean = { true },
        onResult: (AIChatModel) -> Unit = {},
    ) {
        // isCurrent runs on the UI thread at delivery time. A result judged stale there reaches
        // neither onResult nor aiVoiceChat, and emitResult stays set, so no other result is sent
        // for that call.
        ThreadTools.runOnUiThread {
            if (isCurrent(result)) {
                onResult(result)
                // Serialized with Utils.gson rather than this object's gson instance.
                MyApplication.aiVoiceChat?.success(Utils.gson.toJson(result))
            }
        }
    }
}

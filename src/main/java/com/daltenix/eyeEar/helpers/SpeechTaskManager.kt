/*
 * Starts, routes to and stops speech translation tasks of two kinds, MluoSimultaneousTask and
 * SpeechTranslationTask, keyed by string ids in a TaskRegistry. Each start method wraps the
 * caller's onFinish, and for MLUO also the failure path, so that the task unregisters itself and
 * drops its current-task slot. Audio, stop and TTS setting calls resolve their target from the id
 * or from currentTask, then dispatch by task type. The TTS setters act only on MLUO tasks.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.SimultaneousInterpretationV5Request
import com.daltenix.eyeEar.helpers.mluo.MluoConfigHolder
import com.daltenix.eyeEar.helpers.mluo.MluoNetworkDetail
import com.daltenix.eyeEar.helpers.mluo.MluoNetworkState
import com.daltenix.eyeEar.helpers.task.BaseTask
import com.daltenix.eyeEar.helpers.task.MluoSimultaneousTask
import com.daltenix.eyeEar.helpers.task.SpeechTranslationTask
import com.daltenix.eyeEar.helpers.task.TaskRegistry
import com.daltenix.eyeEar.utils.LogUtils
import java.util.UUID

/**
 * Process-wide singleton, created lazily by the Holder object on first access to instance. Methods
 * given a null or unregistered task id act on the most recently started task instead, until that
 * task finishes, fails or is stopped.
 */
class SpeechTaskManager private constructor() {
    /**
     * Holds every started task by id until it finishes, fails or is stopped.
     */
    private val taskStore = TaskRegistry()
    /**
     * Fallback target for calls whose id is null or not found. It is cleared only when it still
     * refers to the task being removed.
     */
    private var currentTask: BaseTask? = null

    fun startV5Session(
        body: SimultaneousInterpretationV5Request,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onResultTexts: (String, String, String, Int) -> Unit,
        onTranslated: (
            String, Map<String, String>, String, Int, String,
        ) -> Unit,
        onAsrDraft: (String, String, Int) -> Unit,
        onAsrFinal: (String, String, Int) -> Unit,
        onTtsChunk: (ByteArray, String, Int, Boolean) -> Unit,
        onNetworkState: (MluoNetworkState, MluoNetworkDetail) -> Unit,
        onSessionStarted: () -> Unit,
        onSessionStopped: () -> Unit,
        onError: (String) -> Unit,
        onFinish: () -> Unit,
    ): String? {
        // When realtime is disabled no task is created and null is returned, so callers must
        // handle a null id.
        if (!MluoConfigHolder.get().isRealtimeEnabled()) return null
        // A random UUID with its hyphens removed, giving 32 hex characters.
        val taskId = UUID.randomUUID().toString().replace("-", "")
        // Both wrappers unregister by this id and clear currentTask only if it still has this id,
        // so a newer task started meanwhile stays current.
        val task = MluoSimultaneousTask(
            taskId = taskId,
            body = body,
            onResultAudioBytes = onResultAudioBytes,
            onTtsChunk = onTtsChunk,
            onNative = onResultTexts,
            onTranslated = onTranslated,
            onAsrDraft = onAsrDraft,
            onAsrFinal = onAsrFinal,
            onNetworkState = onNetworkState,
            onSessionStarted = onSessionStarted,
            onSessionStopped = onSessionStopped,
            onError = onError,
            onFinish = {
                taskStore.cancelTask(taskId)
                if (currentTask?.taskId == taskId) currentTask = null
                onFinish()
            },
            // No fallback path: report the failure with the pending audio, drop the task and surface the error
            onFallbackRequired = { detail, pendingFrames ->
                LogUtils.logInfo("Mluo V5 failed without fallback: taskId=$taskId reason=$detail pending=${pendingFrames.size}")
                onNetworkState(
                    MluoNetworkState.FAILED,
                    MluoNetworkDetail(
                        taskId,
                        null,
                        detail,
                        pendingFrames.sumOf { it.bytes.size },
                        pendingFrames.size,
                        0,
                        0,
                        null,
                        0L,
                        null,
                    ),
                )
                taskStore.cancelTask(taskId)
                if (currentTask?.taskId == taskId) currentTask = null
                onError(detail)
            },
        )

        // The task is registered and made current before connect, so a finish or failure callback
        // raised during connect can still find it and clear it.
        taskStore.register(task)
        currentTask = task
        task.connect()
        return task.taskId
    }

    fun startStream(
        taskId: String?,
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onResultTexts: (String, String, String, Int) -> Unit,
        onTranslated: (
            String, Map<String, String>, String, Int, String,
        ) -> Unit,
        onSessionStarted: () -> Unit,
        onSessionStopped: () -> Unit,
        onError: (String) -> Unit,
        onFinish: () -> Unit,
    ): String {
        // A null or empty id becomes a fresh 32-character id. A non-empty id is used as given,
        // with no check here for an id already registered.
        val actualTaskId = taskId.orEmpty().ifEmpty { UUID.randomUUID().toString().replace("-", "") }
        val task = SpeechTranslationTask(
            taskId = actualTaskId,
            body = body,
            onResultAudioBytes = onResultAudioBytes,
            onNative = onResultTexts,
            onTranslated = onTranslated,
            onSessionStarted = onSessionStarted,
            onSessionStopped = onSessionStopped,
            onError = onError,
            onFinish = {
                taskStore.cancelTask(actualTaskId)
                if (currentTask?.taskId == actualTaskId) currentTask = null
                onFinish()
            },
        )
        taskStore.register(task)
        task.launchStartJob()
        currentTask = task
        return task.taskId
    }

    fun stopTask(taskId: String?) {
        // The task is looked up by id, and currentTask is used when the id is null or the lookup
        // yields null. Each type has its own stop call.
        val actualTask = taskId?.let(taskStore::getTask) ?: currentTask
        when (actualTask) {
            is MluoSimultaneousTask -> actualTask.stopSession()
            is SpeechTranslationTask -> actualTask.stopRecognizer()
        }
        // With no task at all, an empty id is passed to cancelTask.
        taskStore.cancelTask(actualTask?.taskId.orEmpty())
        if (actualTask != null && currentTask === actualTask) currentTask = null
    }

    fun stopFallbackTask(taskId: String?) {
        // Acts only on a SpeechTranslationTask. If the id names an MLUO task, the cast gives null
        // and currentTask is tried instead, which is also skipped unless it is a
        // SpeechTranslationTask.
        val actualTask = taskId?.let(taskStore::getTask) as? SpeechTranslationTask ?: currentTask as? SpeechTranslationTask
        actualTask?.stopRecognizer()
        taskStore.cancelTask(actualTask?.taskId.orEmpty())
        if (actualTask != null && currentTask === actualTask) currentTask = null
    }

    fun writeAudio(bytes: ByteArray, isCanceled: Boolean, taskId: String?) {
        // Any other task type, or no task at all, drops the bytes without error.
        when (val actualTask = taskId?.let(taskStore::getTask) ?: currentTask) {
            is MluoSimultaneousTask -> actualTask.sendAudio(bytes, isCanceled)
            is SpeechTranslationTask -> actualTask.writeAudio(bytes, isCanceled)
            else -> Unit
        }
    }

    fun writeAudioToTask(bytes: ByteArray, isCanceled: Boolean, taskId: String?) {
        // As in stopFallbackTask, an id naming a non-SpeechTranslationTask falls through to
        // currentTask.
        val actualTask = taskId?.let(taskStore::getTask) as? SpeechTranslationTask ?: currentTask as? SpeechTranslationTask
        actualTask?.writeAudio(bytes, isCanceled)
    }

    /**
     * Tasks that are not MluoSimultaneousTask are ignored.
     */
    fun setAudioEnabled(taskId: String?, enabled: Boolean) {
        (taskId?.let(taskStore::getTask) ?: currentTask)?.takeIf { it is MluoSimultaneousTask }?.let { task ->
            (task as MluoSimultaneousTask).setOutputTts(enabled)
        }
    }

    /**
     * True only when an MLUO task is found and setTtsRate returns true. No task or another type
     * yields null, and null == true is false.
     */
    fun setGain(taskId: String?, gain: Float): Boolean =
        (taskId?.let(taskStore::getTask) ?: currentTask)?.takeIf { it is MluoSimultaneousTask }?.let { task ->
            (task as MluoSimultaneousTask).setTtsRate(gain)
        } == true

    /**
     * Same resolution and result rule as setGain, applied to updateTtsVoice.
     */
    fun setVoice(taskId: String?, voiceId: String): Boolean =
        (taskId?.let(taskStore::getTask) ?: currentTask)?.takeIf { it is MluoSimultaneousTask }?.let { task ->
            (task as MluoSimultaneousTask).updateTtsVoice(voiceId)
        } == true

    /**
     * Both instance and get() return the one object held by Holder.
     */
    companion object {
        val instance: SpeechTaskManager
            get() = Holder.instance

        fun get(): SpeechTaskManager = instance
    }

    /**
     * The JVM initializes this nested object once, on first access, which gives the lazy creation
     * described above.
     */
    private object Holder {
        val instance = SpeechTaskManager()
    }
}

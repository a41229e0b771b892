/*
 * Runs text-to-speech tasks one after another: enqueue pushes each task into an unbounded channel,
 * and a single consumer coroutine on the IO dispatcher takes them in order. The consumer suspends
 * until the speech helper reports that a task has finished, so tasks never overlap. Two counters,
 * guarded by the queue's own monitor, track queued and executing tasks, and onIdle fires once both
 * reach zero. shutdown cancels the consumer and closes the channel, while drainChannel discards
 * pending tasks without running them.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.TtsOverseaTask
import com.daltenix.eyeEar.utils.LogUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel

/**
 * 翻译任务队列（Channel）- 消费者-生产者模式
 */
class TtsTaskQueue(scope: CoroutineScope) {

    /**
     * Raised before trySend, so the consumer's decrement can never run before the matching
     * increment.
     */
    private var queuedCount = 0
    private var executingCount = 0

    private val taskChannel = Channel<TtsOverseaTask>(Channel.UNLIMITED)
    /**
     * Starts when the queue is constructed; the loop ends only when the channel is closed and
     * emptied.
     */
    private val consumerJob: Job = scope.launch(Dispatchers.IO) {
        for (task in taskChannel) {
            try {
                synchronized(this@TtsTaskQueue) {
                    queuedCount--
                    executingCount++
                }
                LogUtils.log("fetch channelTask ${Thread.currentThread()}")
                executeTask(task)
            } catch (e: CancellationException) {
                throw e  // 取消要传播，不能吞掉
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                synchronized(this@TtsTaskQueue) { executingCount-- }
                // This runs after success, failure or cancellation, so every task lowers
                // executingCount and is followed by an idle check.
                notifyIfIdle()
            }
        }
        // Reached only when the loop ends normally after the channel closes, not when the job is
        // cancelled.
        onFinished?.invoke()
    }

    var onIdle: (() -> Unit)? = null
    var onFinished: (() -> Unit)? = null

    fun shutdown() {
        consumerJob.cancel()
        taskChannel.close()
    }

    fun isIdle() : Boolean {
        LogUtils.log("queuedCount = $queuedCount, executingCount = $executingCount")
        return synchronized(this) { queuedCount == 0 && executingCount == 0 }
    }

    /**
     * The consumer calls this after each task; onIdle runs on the calling thread, outside the
     * lock.
     */
    fun notifyIfIdle() {
        LogUtils.log("queuedCount = $queuedCount, executingCount = $executingCount")
        if (synchronized(this) { queuedCount == 0 && executingCount == 0 }) {
            onIdle?.invoke()
        }
    }

    /**
     * Removes pending tasks until tryReceive finds nothing; a task that is already executing keeps
     * running.
     */
    fun drainChannel() {
        while (true) {
            val result = taskChannel.tryReceive().getOrNull() ?: break
            synchronized(this) { queuedCount-- }   // 计数跟着减，不然 idle 判断永远不满足
        }
        synchronized(this) { if (queuedCount < 0) queuedCount = 0 }
    }

    fun enqueue(task: TtsOverseaTask) {
        synchronized(this) { queuedCount++ }
        val result = taskChannel.trySend(task)

        // On an unlimited channel trySend fails only when the channel is closed, so the early
        // increment is undone and the task is dropped.
        if (!result.isSuccess) {
            synchronized(this) { queuedCount-- }
            LogUtils.log("TtsQueue enqueue dropped, isClosed=${result.isClosed} text=${task.text.take(20)}")
        }
    }

    private suspend fun executeTask(task: TtsOverseaTask) = suspendCancellableCoroutine { continuation ->
        LogUtils.log("executeTask startSimultaneousText2Speech")

        // Turns the callback into a suspension; the isActive guard skips resuming after
        // cancellation or after a repeated onFinish call.
        SpeechTranslationHelper
            .get()
            .startText2Speech(
                task.language,
                task.text,
                task.qid,
                task.initialIndex,
                onResultAudioBytes = task.onResultAudioBytes,
                onFinish = {
                    if (continuation.isActive) continuation.resume(Unit) { _: Throwable -> }
                }
            )

        continuation.invokeOnCancellation {
            // 取消时暂时还没有地方传递通知
        }
    }
}

/*
 * Turns a callback-based language-list request into an RxJava Single that only starts while the
 * requester is marked ready, and that times out after 15 seconds. Each subscription adds its
 * emitter to a shared pending set under one lock. Success, failure, a thrown call, disposal and
 * invalidate all race to remove that emitter. Only the path that removes it may signal, so each
 * Single ends at most once. setReady must be called before get can succeed, and invalidate closes
 * the gate again and fails every waiting request.
 */
package com.pritezo.aikit.mltcloud.internal

import com.daltenix.ctc.interfaces.IResultCallback
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.mltcloud.MltSupportLanguage
import com.pritezo.aikit.mltcloud.MltSupportLanguageType
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class MltSupportLanguageRequester(
    private val request: (MltSupportLanguageType, IResultCallback) -> Unit,
    private val timeoutScheduler: Scheduler = Schedulers.computation()
) {
    private val lock = Any()
    private var ready = false
    /**
     * Emitters still waiting on a callback; removing one from this set is the claim that decides
     * which path ends it.
     */
    private val pending = mutableSetOf<SingleEmitter<List<MltSupportLanguage>>>()

    fun setReady() {
        synchronized(lock) { ready = true }
    }

    fun invalidate() {
        // Copying and clearing the set happens under the lock, but the errors are emitted after
        // leaving it, so downstream handlers run without holding the lock.
        val snapshot = synchronized(lock) {
            ready = false
            val snapshot = pending.toList()
            pending.clear()
            snapshot
        }
        snapshot.forEach { it.tryOnError(AiOperationException("MltCloud 语言列表请求因初始化或释放失效")) }
    }

    fun get(type: MltSupportLanguageType): Single<List<MltSupportLanguage>> {
        return Single
            .create<List<MltSupportLanguage>> { emitter ->
                val registered = synchronized(lock) {
                    // Registration fails if the requester is not ready or the emitter is already
                    // disposed; add also returns false if the emitter is already in the set.
                    ready && !emitter.isDisposed && pending.add(emitter)
                }
                if (!registered) {
                    emitter.tryOnError(AiOperationException("MltCloud 尚未初始化成功"))
                    return@create
                }
                // Disposal, including disposal by the timeout, removes the emitter, so a late
                // callback finds nothing to claim.
                emitter.setCancellable { synchronized(lock) { pending.remove(emitter) } }
                // RxJava runs a cancellable at once when it is set on an already disposed emitter,
                // so the emitter is already removed here and the request is skipped.
                if (emitter.isDisposed) return@create

                try {
                    request(
                        type,
                        object : IResultCallback {
                            override fun onSuccess(json: String?) {
                                if (emitter.isDisposed) return
                                val languages = try {
                                    parseMltSupportLanguages(json.orEmpty())
                                } catch (e: Exception) {
                                    fail(emitter, AiOperationException("MltCloud 语言列表响应无效", e))
                                    return
                                }
                                // If invalidate or disposal claimed the emitter first, the parsed
                                // list is dropped.
                                if (claim(emitter)) emitter.onSuccess(languages)
                            }

                            override fun onFail(code: Int?, error: String?) {
                                // A null code is passed on as Int.MIN_VALUE.
                                fail(emitter, AiOperationException("MltCloud 获取语言列表失败", null, code ?: Int.MIN_VALUE))
                            }
                        }
                    )
                } catch (t: Throwable) {
                    // Fatal errors are rethrown; other throwables from request are claimed like a
                    // failed callback.
                    Exceptions.throwIfFatal(t)
                    fail(emitter, AiOperationException("MltCloud 语言列表调用失败", t))
                }
            }
            .timeout(15, TimeUnit.SECONDS, timeoutScheduler)
            .onErrorResumeNext {
                // Only a TimeoutException is wrapped; every other error passes through unchanged.
                Single.error(
                    if (it is TimeoutException) AiOperationException("MltCloud 获取语言列表超时", it) else it
                )
            }
    }

    /**
     * Returns true for only the first caller per emitter, because only one removal can succeed.
     */
    private fun claim(emitter: SingleEmitter<List<MltSupportLanguage>>): Boolean =
        synchronized(lock) { pending.remove(emitter) }

    private fun fail(emitter: SingleEmitter<List<MltSupportLanguage>>, error: Throwable) {
        if (claim(emitter)) emitter.tryOnError(error)
    }
}

/*
 * Receives AIService's start answer on the given Handler. onStartResult always hears whether the
 * code was RESULT_OK; any other code also triggers the failure cleanup and an error toast, but
 * only while isCurrentSession holds. Every callback runs inside runCatching, so one that throws is
 * logged instead of escaping the receiver.
 */
package com.pritezo.aibuds

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.disposables.SerialDisposable
import timber.log.Timber

internal class StartAiServiceResultReceiver(
    private val isCurrentSession: () -> Boolean,
    private val subscription: SerialDisposable?,
    private val onStartResult: (Boolean) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val onAsyncFailure: () -> Unit,
    handler: Handler
) : ResultReceiver(handler) {
    // AIService answers Activity.RESULT_OK once it is in the foreground
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        runCatching { onStartResult(resultCode == Activity.RESULT_OK) }
            .onFailure {
                Timber.tag("StarBurstChannel").e(it, "前台服务启动回执异常")
            }

        if (resultCode != Activity.RESULT_OK && isCurrentSession()) {
            // An already disposed subscription means the session ended some other way, so the
            // cleanup and the toast are skipped.
            if (subscription?.get()?.isDisposed == true) return
            runCatching {
                try {
                    onFailure(IllegalStateException("AI 前台服务提升失败"))
                } finally {
                    onAsyncFailure()
                }
                MyApplication.toastErrorEvent?.success(Int.MIN_VALUE)
            }.onFailure {
                Timber.tag("StarBurstChannel").e(it, "音频启动失败收尾异常")
            }
        }
    }
}

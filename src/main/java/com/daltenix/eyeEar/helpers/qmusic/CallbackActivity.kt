/*
 * Receives QQ Music redirect URIs and notification "continue" actions, hands each to the
 * QmusicHelper singleton, and then closes itself. An intent flows from handleIntent to
 * getSchemeInfos to dispatchAuthResult, which arms a 10-second timeout on the main-thread handler
 * while it waits for the helper's completion callback. The finishOnResume flag records whether the
 * last intent went unhandled, so onResume or onNewIntent can close the activity. The pending
 * timeout is cleared when a new intent arrives, when the helper answers, and in onDestroy.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

// 授权回调 Activity
// 接收 QQ 音乐通过 Intent Scheme 回调的授权结果，或继续待处理的授权流程。
//
// onCreate: 处理首次启动时的 Intent
// onNewIntent: 处理已存在 Activity 时收到的新 Intent
// onResume: 若 Intent 未被处理则在此 finish()
class CallbackActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set from each intent's handling result: true means no callback is awaited, so the activity
     * closes on its next resume.
     */
    private var finishOnResume = false
    /**
     * Runs only if the helper's completion callback has not cleared it within CALLBACK_TIMEOUT_MS,
     * and does nothing if the activity is already finishing.
     */
    private val callbackTimeout = Runnable {
        if (!isFinishing) {
            Log.w(TAG, "QQ Music callback processing timed out; return to Demo")
            QmusicHelper.get().returnToBusinessHost(this)
            finish()
        }
    }

    // 每个授权回调都用有界等待兜底。正常路径在回调完成后按结果回到宿主并 finish；
    // 超时后也会回到宿主并清理 Activity。
    private fun dispatchAuthResult(command: String, result: String?) {
        Log.i(TAG, "authorization result: command=$command result=$result")
        // Removing the runnable before posting it keeps at most one timeout pending, so a repeated
        // callback restarts the 10-second window instead of stacking a second one.
        handler.removeCallbacks(callbackTimeout)
        handler.postDelayed(callbackTimeout, CALLBACK_TIMEOUT_MS)
        QmusicHelper.get().handleAuthorizationCallback(this, command, result) { shouldReturnHome ->
            runOnUiThread {
                handler.removeCallbacks(callbackTimeout)
                if (shouldReturnHome) {
                    QmusicHelper.get().returnToBusinessHost(this)
                }
                if (!isFinishing) {
                    finish()
                }
            }
        }
    }

    // 从 Intent URI 中解析授权命令与返回参数，非 QMusic 回调时返回 false
    private fun getSchemeInfos(callbackIntent: Intent?): Boolean {
        val scheme: String? = callbackIntent?.scheme
        val uri: Uri? = callbackIntent?.data
        Log.i(TAG, "[verify-diag] CallbackActivity received: scheme=$scheme uri=$uri")
        if (uri != null) {
            // For example, cmd=verify&ret=x dispatches ("verify", "x"), while a URI with no ret
            // parameter dispatches a null result.
            val cmd = uri.getQueryParameter("cmd")
            if (cmd == COMMAND_OPEN) {
                dispatchAuthResult(COMMAND_OPEN, uri.getQueryParameter("ret"))
                return true
            } else if (cmd == COMMAND_VERIFY) {
                dispatchAuthResult(COMMAND_VERIFY, uri.getQueryParameter("ret"))
                return true
            } else {
                // 登录回调使用 qmlogin 参数
                val loginResult = uri.getQueryParameter("qmlogin")
                // Only the exact values "1" and "0" count as a login callback; any other or
                // missing qmlogin value falls through to false.
                if (loginResult == "1") {
                    Toast.makeText(this, "QQMusic login success!!!", Toast.LENGTH_LONG).show()
                    dispatchAuthResult(COMMAND_LOGIN, loginResult)
                    return true
                }
                if (loginResult == "0") {
                    Toast.makeText(this, "QQMusic login error!!!", Toast.LENGTH_LONG).show()
                    dispatchAuthResult(COMMAND_LOGIN, loginResult)
                    return true
                }
            }
        }
        return false
    }

    private fun handleIntent(callbackIntent: Intent?): Boolean {
        // 先通知 helper 授权宿主已回到前台，再处理 Intent
        QmusicHelper.get().onAuthorizationHostResumed(this)
        if (callbackIntent?.action == ACTION_CONTINUE_AUTHORIZATION) {
            Log.i(TAG, "continue QQ Music authorization from notification")
            QmusicHelper.get().continuePendingAuthorization(this)
            // Returning false marks the continue action as unhandled, so the activity finishes on
            // resume (from onCreate) or at once (from onNewIntent) while the helper carries on.
            return false
        }
        return getSchemeInfos(callbackIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishOnResume = !handleIntent(intent)
    }

    override fun onDestroy() {
        handler.removeCallbacks(callbackTimeout)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the latest delivered intent.
        setIntent(intent)
        // Drops the timeout left by any earlier callback before the new intent is handled.
        handler.removeCallbacks(callbackTimeout)
        finishOnResume = !handleIntent(intent)
        Log.i(TAG, "QQ Music callback delivered through onNewIntent, handled=${!finishOnResume}")
        if (finishOnResume) {
            finish()
        }
    }

    override fun onPause() {
        QmusicHelper.get().onAuthorizationHostPaused(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        QmusicHelper.get().onAuthorizationHostResumed(this)
        if (finishOnResume) {
            finish()
        }
    }

    companion object {
        const val TAG = "CallbackActivity"
        const val COMMAND_VERIFY = "verify"
        const val COMMAND_OPEN = "open"
        const val COMMAND_LOGIN = "login"
        const val EXTRA_COMMAND = "command"
        const val EXTRA_RESULT = "result"
        const val ACTION_QMUSIC_AUTH_RESULT = "com.daltenix.eyeEar.action.QMUSIC_AUTH_RESULT"
        const val ACTION_CONTINUE_AUTHORIZATION = "com.daltenix.eyeEar.action.CONTINUE_QMUSIC_AUTHORIZATION"
        /**
         * Ten seconds.
         */
        private const val CALLBACK_TIMEOUT_MS = 10000L
    }
}

/*
 * Polls a remote service for the status of file-based tasks and reports each outcome to one
 * listener. addTask schedules pollTaskStatus for a task id on a background thread. Each poll loads
 * auth info, posts the id and passes the parsed FileTaskResult to handleResult, which decides
 * whether polling for that id stops or continues. The tasks map holds one scheduled future per id
 * and is the state that cancelTask, removeAll and shutdown also act on.
 */
package com.pellanex.sdk.business

import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.FileTaskResult
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.AuthInfoRes
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class FileResultTaskPoller() {
    val TAG = "FileResultTaskPoller"

    /**
     * A single thread runs every task's polls, so polls for different ids run one after another
     * and never in parallel.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Keyed by task id; an entry exists from addTask until the task is cancelled, all are removed
     * or the poller shuts down.
     */
    private val tasks = ConcurrentHashMap<String, ScheduledFuture<*>>()
    /**
     * Stays null until setListener is called; every callback uses ?. so results that arrive
     * earlier are dropped.
     */
    private var listener: ITaskProcessStatusListener? = null

    fun handleResult(taskId: String, result: FileTaskResult) {
        // Only 200 ends the task successfully; 2000 and 2001 leave the schedule running, and any
        // other code, such as 500, cancels polling and reports the code and msg as a failure.
        when (result.code) {
            200 -> {
                cancelTask(taskId)
                listener?.onSuccess(taskId, result)
            }
            // Task still queued or running: keep polling
            2000, 2001 -> {
                listener?.onProcessing(taskId, result.code)
            }

            else -> {
                cancelTask(taskId)
                listener?.onFailure(taskId, "Error code: ${result.code}, msg: ${result.msg}")
            }
        }
    }

    private fun pollTaskStatus(taskId: String) {
        AuthInfoManager.getAuthInfo(StarBurstSdk.getInstance().sdkContext, object : IAuthInfoGetCallback {
            override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                val jsonBody = JSONObject()
                jsonBody.put("taskId", taskId)

                val url = NetworkConstants.getAsrByFileQueryUrl()
                OkHttpUtils.postString()
                    .url(url)
                    .addHeader("appId", authInfoRes.appId)
                    .addHeader("token", authInfoRes.token)
                    .addHeader("productKey", authInfoRes.productKey)
                    .addHeader("deviceName", authInfoRes.deviceName)
                    .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                    .addHeader("sign", authInfoRes.businessSign)
                    .addHeader("signMethod", "hmacsha256")
                    .addPpeHeadersIfNeeded()
                    .content(jsonBody.toString())
                    .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                    .build()
                    .execute(object : INetworkCallback {
                        override fun onSucceed(res: String?) {
                            // Empty, unparsable or null results, and the request and auth failures
                            // below, call onFailure without cancelling the task, so the next
                            // scheduled poll still runs.
                            if (res.isNullOrEmpty()) {
                                listener?.onFailure(taskId,"Error code: Empty response")
                                return
                            }

                            try {
                                val resp: FileTaskResult? = JSONObject(res).toFileTaskResult()
                                if (resp == null) {
                                    listener?.onFailure(taskId,"Error code: Error response")
                                    return
                                }
                                handleResult(taskId, resp)
                            } catch (e: Exception) {
                                listener?.onFailure(taskId,"Error code: processing exception")
                            }
                        }

                        override fun onFailed(networkError: NetworkError?) {
                            listener?.onFailure(taskId,"Error code: Request failed")
                        }

                    })
            }

            override fun onLoadFailed() {
                listener?.onFailure(taskId,"Error code: Auth info load failed")
            }
        })
    }

    /**
     * Duplicate ids are ignored; a new id is polled at once (initial delay 0) and then 5 seconds
     * after each poll returns.
     */
    fun addTask(taskId: String) {
        // 1. 有就不添加
        if (tasks.containsKey(taskId)) return

        // 2. 没有就添加并开始任务
        val future = executor.scheduleWithFixedDelay({ pollTaskStatus(taskId) }, 0, 5, TimeUnit.SECONDS)
        tasks[taskId] = future

    }

    fun cancelTask(taskId: String) {
        // cancel(true) may interrupt a poll in progress; the entry is then removed so the same id
        // can be added again.
        tasks[taskId]?.cancel(true)
        tasks.remove(taskId)
    }

    fun removeAll() {
        tasks.values.forEach { it.cancel(true) }
        tasks.clear()
    }

    fun setListener(listener: ITaskProcessStatusListener) {
        this@FileResultTaskPoller.listener = listener
    }

    fun shutdown() {
        // After shutdownNow this executor rejects new schedules, so addTask cannot be used on this
        // poller afterwards.
        executor.shutdownNow()
        tasks.clear()
    }

}

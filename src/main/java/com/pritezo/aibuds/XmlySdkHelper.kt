/*
 * Initialises BusinessSDK once and opens XMLYWebviewActivity, waiting for the asynchronous init
 * callback when the SDK is not ready yet. startXmly parks the caller's context in
 * pendingStartContext, and the init callback launches with it and clears it. The other functions
 * steer the SDK's audioService around screen changes: pausing, and resuming only while
 * XMLYWebviewActivity.isPageVisible is true, including a one-second delayed resume on the main
 * looper that the activity cancels in onPause.
 */
package com.pritezo.aibuds

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.xmly.businesssdk.BusinessSDK
import com.xmly.businesssdk.config.BusinessSdkConfig
import timber.log.Timber

/**
 * 喜马拉雅 SDK Helper（初始化与启动逻辑）
 */
object XmlySdkHelper {

    private const val TAG = "XMLY--"
    /**
     * Set before BusinessSDK.init is called and never reset here, so a failed init is not retried
     * by later calls.
     */
    private var initStarted = false
    /**
     * Holds a caller context until init reports; it is cleared on both success and failure, so a
     * parked launch happens at most once.
     */
    private var pendingStartContext: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var resumeRunnable: Runnable? = null
    private const val RESUME_DELAY_MS = 1000L

    fun init(context: Context) {
        if (BusinessSDK.isInitialized() || initStarted) {
            return
        }
        initStarted = true

        val config = BusinessSdkConfig.Builder()
            .setAppId(context.packageName)
            .setDebugMode(false)
            .build()

        val app = context.applicationContext as Application
        Log.d(TAG, "喜马拉雅SDK 开始初始化")
        // On success a parked start request is consumed and launched; on failure it is dropped
        // without a launch.
        BusinessSDK.init(app, config) { success ->
            if (success) {
                Log.d(TAG, "BusinessSDK 初始化成功")
                pendingStartContext?.let { ctx ->
                    pendingStartContext = null
                    launchXmlyActivity(ctx)
                }
            } else {
                Log.e(TAG, "BusinessSDK 初始化失败")
                pendingStartContext = null
            }
        }
    }

    fun startXmly(context: Context) {
        if (BusinessSDK.isInitialized()) {
            launchXmlyActivity(context)
            return
        }
        // The SDK is checked again in case init finished within the call; otherwise the launch
        // waits, and a second call before completion replaces the earlier context.
        init(context)
        if (BusinessSDK.isInitialized()) {
            launchXmlyActivity(context)
        } else {
            pendingStartContext = context
        }
    }

    private fun launchXmlyActivity(context: Context) {
        val intent = Intent(context, XMLYWebviewActivity::class.java)
        // A context that is not an Activity has no task to start into, so FLAG_ACTIVITY_NEW_TASK
        // is required.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** 仅在 SDK 正在播放时暂停 */
    fun pauseIfPlaying() {
        try {
            if (BusinessSDK.isInitialized() &&
                BusinessSDK.getInstance().audioService.isPlaying
            ) {
                BusinessSDK.getInstance().audioService.pause()
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "pauseIfPlaying error")
        }
    }

    /** 取消已有计划，延迟 1s 后若喜马拉雅页面可见则恢复播放 */
    fun scheduleResumeIfInXmlyPage(context: Context) {
        // Cancelling first keeps at most one resume pending; the application context is captured
        // so the runnable does not hold the caller.
        cancelScheduledResume()
        val appCtx = context.applicationContext
        resumeRunnable = Runnable { resumeIfInXmlyPage(appCtx) }.also {
            mainHandler.postDelayed(it, RESUME_DELAY_MS)
        }
    }

    fun cancelScheduledResume() {
        resumeRunnable?.let { mainHandler.removeCallbacks(it) }
        resumeRunnable = null
    }

    fun resumeIfInXmlyPage(context: Context) {
        try {
            // Resumes only when the page is visible and audio is not already playing; paused audio
            // with the page in front resumes, while the page in the background leaves it paused.
            if (BusinessSDK.isInitialized() && isXMLYWebview()) {
                if (!BusinessSDK.getInstance().audioService.isPlaying) {
                    BusinessSDK.getInstance().audioService.resume()
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "resumeIfInXmlyPage error")
        }
    }

    fun isXMLYWebview(): Boolean = XMLYWebviewActivity.isPageVisible

    fun onMainActivityResume(activity: Activity) {
        try {
            if (BusinessSDK.isInitialized()) {
                // The floating player is hidden on the given activity, then any playing audio is
                // paused.
                BusinessSDK.getInstance().hideFloatingPlayer(activity)
                if (BusinessSDK.getInstance().audioService.isPlaying) {
                    BusinessSDK.getInstance().audioService.pause()
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "onMainActivityResume error")
        }
    }
}

package com.pritezo.aibuds.earphone

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.ResultReceiver
import androidx.core.content.ContextCompat
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.R
import com.pritezo.aibuds.compat.setAIChatState
import timber.log.Timber

/**
 * The foreground service that keeps the AI chat, recording and translation going while the app is
 * in the background: connected-device type, plus microphone when the phone's microphone is used
 * (extra_require_microphone). It answers each start through the ResultReceiver extra_start_result:
 * [RESULT_STARTED] once in the foreground, [RESULT_FAILED] otherwise.
 */
class AIService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requireMicrophone = intent?.getBooleanExtra(EXTRA_REQUIRE_MICROPHONE, false) == true
        val receiver = intent?.getParcelableExtra<ResultReceiver>(EXTRA_START_RESULT)
        val wasRunning = running
        try {
            val micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            val types = AiServiceForegroundTypes.resolve(requireMicrophone, micGranted, currentTypes)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(), types)
            } else {
                startForeground(NOTIFICATION_ID, buildNotification())
            }
            currentTypes = types
            running = true
            receiver?.send(RESULT_STARTED, null)
        } catch (e: Exception) {
            Timber.tag("AIService").e(e, "startForeground failed")
            AiServiceStartAttempt.finishFailure(
                wasRunning = wasRunning,
                reportFailure = { receiver?.send(RESULT_FAILED, null) },
                stopService = { stopSelf() },
            )
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The app's window is gone: the AI session and the device's chat state are let go.
        AiServiceTaskRemovalCleanup.run(
            closeConnection = { MyApplication.aiKitManager.preemptAppAudioForDeviceScene("onTaskRemoved") },
            clearAiChatTrigger = { setAIChatState(0) },
        )
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        running = false
        currentTypes = 0
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    companion object {
        const val EXTRA_REQUIRE_MICROPHONE = "extra_require_microphone"
        const val EXTRA_START_RESULT = "extra_start_result"
        const val RESULT_STARTED = 1
        const val RESULT_FAILED = 0
        private const val CHANNEL_ID = "ai_service"
        private const val NOTIFICATION_ID = 0x4149

        @Volatile
        private var running = false
        @Volatile
        private var currentTypes = 0

        fun isRunning(): Boolean = running
    }
}

/*
 * onStartCommand reads whether a microphone is needed and where to report the result. It then
 * tries to enter the foreground with types worked out from that request, the granted permission
 * and the types already held. On success the companion's running flag is set, and onDestroy clears
 * it. The flag as it stood before the attempt steers how a failure is handled. Removing the task
 * closes the device link and posts chat state 0.
 */
package com.pritezo.aibuds.earphone

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.ResultReceiver
import androidx.core.content.ContextCompat
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.R
import timber.log.Timber

/**
 * The foreground service that keeps an AI chat alive in the background: always as a
 * connected-device service, with the microphone when the chat records the phone's. Whether it came
 * to the foreground is sent to the caller's `extra_start_result` receiver (RESULT_OK, else
 * RESULT_CANCELED).
 */
class AIService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requireMicrophone = intent?.getBooleanExtra(EXTRA_REQUIRE_MICROPHONE, false) ?: false
        @Suppress("DEPRECATION")
        val receiver = intent?.getParcelableExtra<ResultReceiver>(EXTRA_START_RESULT)
        // This is read before the attempt, since a successful start sets running to true.
        val wasRunning = running
        // The attempt's result decides the OK report below; a failure reaches the receiver only
        // through finishFailure.
        val started = AiServiceStartAttempt.run(
            start = {
                val micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                val currentTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) foregroundServiceType else 0
                val types = AiServiceForegroundTypes.resolve(requireMicrophone, micGranted, currentTypes)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The three-argument form with explicit types exists only from Android Q;
                    // older systems take the plain call below.
                    startForeground(NOTIFICATION_ID, notification(), types)
                } else {
                    startForeground(NOTIFICATION_ID, notification())
                }
                running = true
            },
            onFailure = { error ->
                Timber.tag(TAG).e(error, "start foreground failed")
                AiServiceStartAttempt.finishFailure(
                    wasRunning = wasRunning,
                    reportFailure = { receiver?.send(Activity.RESULT_CANCELED, null) },
                    stopService = { stopSelf() },
                )
            },
        )
        if (started) receiver?.send(Activity.RESULT_OK, null)
        // The system does not recreate the service after killing it, so a caller must start it
        // again.
        return START_NOT_STICKY
    }

    /** The app left the recents: the device link is closed and the app's chat state cleared. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        AiServiceTaskRemovalCleanup.run(
            closeConnection = { MyApplication.wearKit.connector.close() },
            clearAiChatTrigger = { MyApplication.abMateManager?.repository?.postAIChatState(0) },
        )
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // This is cleared here so isRunning turns false once the service is gone, however it
        // stopped.
        running = false
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists adds no second channel, so this can run on
        // every start. Low importance keeps the notification silent.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "AIService"
        const val EXTRA_REQUIRE_MICROPHONE = "extra_require_microphone"
        const val EXTRA_START_RESULT = "extra_start_result"
        private const val CHANNEL_ID = "ai_service"
        /**
         * Every start reuses this id, so the one ongoing notification is replaced rather than
         * duplicated.
         */
        private const val NOTIFICATION_ID = 1001

        /**
         * It is volatile because isRunning may read it from threads other than the one that writes
         * it.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }
}

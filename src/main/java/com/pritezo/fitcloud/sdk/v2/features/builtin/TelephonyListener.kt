/*
 * Turns the phone's call state changes into watch notifications by comparing each state with the
 * previous one, so that only a real transition sends anything.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType

/**
 * Shows the phone's calls on the watch: an incoming call with its number, and its end (answered,
 * or hung up).
 */
@Suppress("DEPRECATION")
internal class TelephonyListener(private val context: Context, private val connector: FcConnector) : PhoneStateListener() {

    /**
     * Starts idle, so an idle report before any call sends no hang-up.
     */
    private var lastState = TelephonyManager.CALL_STATE_IDLE

    @Deprecated("Deprecated in Java")
    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        val type = when {
            state == TelephonyManager.CALL_STATE_RINGING -> FcNotificationType.TELEPHONY_INCOMING
            // Off-hook straight from idle, as for an outgoing call, sends nothing. Only ringing
            // followed by off-hook counts as answered.
            state == TelephonyManager.CALL_STATE_OFFHOOK && lastState == TelephonyManager.CALL_STATE_RINGING ->
                FcNotificationType.TELEPHONY_ANSWERED
            state == TelephonyManager.CALL_STATE_IDLE && lastState != TelephonyManager.CALL_STATE_IDLE ->
                FcNotificationType.TELEPHONY_HANG_UP
            else -> null
        }
        // Stored before sending, so the next change is compared with this one.
        lastState = state
        if (type != null) {
            connector.messageFeature().sendNotification(type, phoneNumber, phoneNumber).onErrorComplete().subscribe()
        }
    }
}

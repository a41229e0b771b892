/*
 * Registers listener for call-state changes in the constructor and unregisters it in release,
 * through the deprecated TelephonyManager.listen API. listening records whether registration
 * succeeded. When permission is missing, no telephony service exists or listen throws, release
 * does nothing, and a second release is a no-op.
 */
package com.pritezo.wearkit.base.utils.telephony

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import timber.log.Timber

/**
 * Hands the phone's call state to [listener] from its creation until [release]. Without the
 * READ_PHONE_STATE permission (or a telephony service) nothing is listened to.
 */
class TelephonyStateHelper(context: Context, private val listener: PhoneStateListener) {

    private val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    @Volatile
    private var listening = false

    init {
        if (manager != null &&
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                @Suppress("DEPRECATION")
                manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                listening = true
            } catch (e: SecurityException) {
                // A SecurityException from listen is only logged, and the helper then stays
                // inactive.
                Timber.tag(TAG).w(e)
            }
        }
    }

    fun release() {
        if (listening) {
            listening = false
            @Suppress("DEPRECATION")
            manager?.listen(listener, PhoneStateListener.LISTEN_NONE)
        }
    }

    private companion object {
        const val TAG = "TelephonyStateHelper"
    }
}

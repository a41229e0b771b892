package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.pritezo.fitcloud.sdk.v2.FcConnector
import timber.log.Timber

/** Makes the listener of the phone's calls for a connector. */
interface PhoneStateListenerFactory<T : PhoneStateListener> {
    fun createInstance(context: Context, connector: FcConnector): T
}

/**
 * Tells the watch about the phone's calls: once the app may read the phone state, a listener made
 * by [factory] follows the call state until [release].
 */
abstract class AbsTelephonyControl<T : PhoneStateListener>(
    private val application: Application,
    private val connector: FcConnector,
    private val factory: PhoneStateListenerFactory<T>,
) {

    private var listener: T? = null

    init {
        checkInitialize()
    }

    /** Starts listening when the permission was given since; does nothing when already listening. */
    @Synchronized
    fun checkInitialize() {
        if (listener != null) return
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Timber.tag(TAG).i("no READ_PHONE_STATE permission")
            return
        }
        val manager = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        val newListener = factory.createInstance(application, connector)
        @Suppress("DEPRECATION")
        manager.listen(newListener, PhoneStateListener.LISTEN_CALL_STATE)
        listener = newListener
    }

    @Synchronized
    fun release() {
        val current = listener ?: return
        val manager = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        @Suppress("DEPRECATION")
        manager?.listen(current, PhoneStateListener.LISTEN_NONE)
        listener = null
    }

    private companion object {
        const val TAG = "Fc#Telephony"
    }
}

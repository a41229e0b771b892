/*
 * Saves the device info as Base64 text of its protobuf bytes in a private preferences file, and
 * reads it back.
 */
package com.pritezo.wearkit.prototb.internal.builtin

import android.app.Application
import android.content.Context
import android.util.Base64
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import timber.log.Timber

/**
 * The kit's saved state, in the app's shared preferences: the device info, as its message bytes.
 */
internal class ProtoPreferences(application: Application) : ScreenJsonWriter {

    private val preferences = application.getSharedPreferences("pb_preferences", Context.MODE_PRIVATE)

    override fun loadDeviceInfo(): _DeviceInfo {
        // Nothing saved yields the default instance.
        val saved = preferences.getString(KEY_DEVICE_INFO, null) ?: return _DeviceInfo.getDefaultInstance()
        // Text that is not valid Base64, or bytes that don't parse, are logged and read as if
        // nothing was saved.
        return try {
            _DeviceInfo.parseFrom(Base64.decode(saved, Base64.NO_WRAP))
        } catch (e: Exception) {
            Timber.w(e)
            _DeviceInfo.getDefaultInstance()
        }
    }

    override fun saveDeviceInfo(info: _DeviceInfo) {
        // apply commits in memory at once and writes to disk in the background.
        preferences.edit().putString(KEY_DEVICE_INFO, Base64.encodeToString(info.toByteArray(), Base64.NO_WRAP)).apply()
    }

    private companion object {
        const val KEY_DEVICE_INFO = "device_info"
    }
}

package com.daltenix.ctc.uitls

import android.provider.Settings
import com.daltenix.ctc.AppContextProvider

object DeviceUtils {
    /** The device's ANDROID_ID; "" when it can't be read. */
    fun getUniqueDeviceId(): String =
        Settings.Secure.getString(AppContextProvider.current().contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}

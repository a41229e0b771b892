package com.pritezo.fitcloud.sdk.v2.utils.notification

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService

/** The notification access of this app. */
object NotificationListenerServiceUtil {

    /** True when the user gave one of this app's listeners access to the notifications. */
    fun isEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
        return enabled.split(':').any { ComponentName.unflattenFromString(it)?.packageName == context.packageName }
    }

    /** Asks the system to bind the listener [clazz] again. */
    fun requestRebind(context: Context, clazz: Class<out NotificationListenerService>) {
        NotificationListenerService.requestRebind(ComponentName(context, clazz))
    }
}

package com.pritezo.wearkit.apis.model.message

/**
 * @property telephonyEnabled Whether to enable telephony related notifications
 * @property appEnabled Whether to enable a specific application notification
 *                    -key package name
 *                    -value Whether to enable this application notification
 */
data class WKDeviceNotificationConfig(
        val telephonyEnabled: Boolean,
        val appEnabled: Map<String, Boolean>
)

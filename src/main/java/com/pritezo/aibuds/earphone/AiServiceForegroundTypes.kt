package com.pritezo.aibuds.earphone

import android.content.pm.ServiceInfo

/**
 * Resolves the foreground-service type bitmask: always connected-device, plus microphone when
 * the current types already hold it or when the request requires it and the permission is granted.
 */
object AiServiceForegroundTypes {

    fun resolve(
        requireMicrophone: Boolean,
        micGranted: Boolean,
        currentTypes: Int,
    ): Int {
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        // A microphone type already held is kept even when not requested or not granted. For
        // example, currentTypes with microphone and requireMicrophone=false gives connected-device
        // plus microphone.
        val preserveMicrophone = currentTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0
        if (preserveMicrophone || (requireMicrophone && micGranted)) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        return types
    }
}

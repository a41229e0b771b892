package com.pritezo.aibuds.compat

import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK

/**
 * Which AI kit serves a FitCloud-family device, and whether it takes dial sessions from the device.
 */
object AiKitRoutingPolicy {

    /** A device that has not told its AI dial support (null) is taken to accept dial sessions. */
    fun acceptsDeviceDialSession(aiDialSupported: Boolean?): Boolean = aiDialSupported != false

    /**
     * The provider that the server named for the device wins ("starburst", "eye_ear", "pritezo",
     * "mlt_cloud", case and separators aside); otherwise the first kit the device suggests;
     * StarBurst when there is neither.
     */
    fun resolveFcVendor(serverAiProvider: String?, suggests: List<WKSpeechAiSDK>): AiKitManager.AiKitType {
        val provider = serverAiProvider?.filter { it.isLetterOrDigit() }?.lowercase()
        AiKitManager.AiKitType.values().firstOrNull { it.name.replace("_", "").lowercase() == provider }?.let { return it }
        return when (suggests.firstOrNull()) {
            WKSpeechAiSDK.EYE_EAR -> AiKitManager.AiKitType.EYE_EAR
            WKSpeechAiSDK.MLT_CLOUD -> AiKitManager.AiKitType.MLT_CLOUD
            else -> AiKitManager.AiKitType.STAR_BURST
        }
    }
}

package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.data.WKActivityDaily
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.special.WKAIHealthGuidance

/** The device's AI features: the chat assistant and the health guidance. */
interface WKAIAbility {

    /** Starts the device's chat assistant; [initResult] tells whether it started. */
    fun initAi(initResult: (Boolean) -> Unit, result: WKChatGptCallback)

    /** Guidance made from the given summaries (any may be null). */
    fun generateAIHealthGuidance(
        sleepSummary: WKSleepDaily?,
        hrvSummary: WKHRVDaily?,
        activitySummary: WKActivityDaily?,
        callback: (WKAIHealthGuidance) -> Unit,
    )

    /** Guidance made from the stored data of the connected device. */
    fun generateAIHealthGuidance(callback: (WKAIHealthGuidance) -> Unit)
}

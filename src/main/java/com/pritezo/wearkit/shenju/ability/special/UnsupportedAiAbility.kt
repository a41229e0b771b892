/*
 * Implements WKAIAbility for a device without the feature: every call answers at once on the
 * caller's thread. Both guidance overloads return the same placeholder WKAIHealthGuidance, and
 * initAi reports failure.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKAIAbility
import com.pritezo.wearkit.apis.ability.special.WKChatGptCallback
import com.pritezo.wearkit.apis.model.data.WKActivityDaily
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.special.WKAIHealthGuidance

class UnsupportedAiAbility : WKAIAbility {
    override fun generateAIHealthGuidance(
        sleep: WKSleepDaily?,
        hrv: WKHRVDaily?,
        activity: WKActivityDaily?,
        callback: (WKAIHealthGuidance) -> Unit
    ) {
        // The sleep, hrv and activity arguments are ignored, so null or filled input both yield
        // 0L, two empty strings and an empty list.
        callback.invoke(
            WKAIHealthGuidance(
                0L,
                "",
                emptyList(),
                "",
            )
        )
    }

    override fun generateAIHealthGuidance(callback: (WKAIHealthGuidance) -> Unit) {
        callback.invoke(
            WKAIHealthGuidance(
                0L,
                "",
                emptyList(),
                "",
            )
        )
    }

    override fun initAi(initResult: (Boolean) -> Unit, result: WKChatGptCallback) {
        // Only initResult is called, with false; the WKChatGptCallback is never invoked.
        initResult.invoke(false)
    }
}

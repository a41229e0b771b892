/*
 * Fulfils WKAIAbility without any AI. Both guidance calls immediately return an empty
 * WKAIHealthGuidance, and initAi always reports failure.
 */
package com.pritezo.wearkit.prototb.internal.ability.special

import com.pritezo.wearkit.apis.ability.special.WKAIAbility
import com.pritezo.wearkit.apis.ability.special.WKChatGptCallback
import com.pritezo.wearkit.apis.model.data.WKActivityDaily
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.special.WKAIHealthGuidance

class StubAiAbility : WKAIAbility {

    override fun generateAIHealthGuidance(
        sleepDaily: WKSleepDaily?,
        hrvDaily: WKHRVDaily?,
        activityDaily: WKActivityDaily?,
        callback: (WKAIHealthGuidance) -> Unit
    ) {
        // The callback runs synchronously on the caller's thread, and the daily inputs are
        // ignored.
        callback.invoke(
            WKAIHealthGuidance(0L, "", listOf(), "")
        )
    }

    override fun generateAIHealthGuidance(callback: (WKAIHealthGuidance) -> Unit) {
        callback.invoke(
            WKAIHealthGuidance(0L, "", listOf(), "")
        )
    }

    override fun initAi(initResult: (Boolean) -> Unit, result: WKChatGptCallback) {
        // Only initResult is called; the WKChatGptCallback passed as result is never used.
        initResult.invoke(false)
    }
}

/*
 * Passes AI health guidance and chat initialisation requests to the aiAbility of whichever kit
 * proxySubject holds at call time. Nothing is wrapped: the callbacks given here are handed on as
 * they are, so they run whenever and on whatever thread the current kit invokes them.
 */
package com.pritezo.wearkit.core.ability.special

import com.pritezo.wearkit.apis.ability.special.WKAIAbility
import com.pritezo.wearkit.apis.ability.special.WKChatGptCallback
import com.pritezo.wearkit.apis.model.data.WKActivityDaily
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.special.WKAIHealthGuidance
import com.pritezo.wearkit.core.ProxyWearKit

internal class AiAbilityProxy(private val kitManager: ProxyWearKit) : WKAIAbility {
    /**
     * Any of the three summaries may be null; they are forwarded unchanged for the current kit to
     * handle.
     */
    override fun generateAIHealthGuidance(
        sleepSummary: WKSleepDaily?,
        hrvSummary: WKHRVDaily?,
        activitySummary: WKActivityDaily?,
        callback: (WKAIHealthGuidance) -> Unit,
    ) {
        kitManager.proxySubject.value!!.aiAbility.generateAIHealthGuidance(
            sleepSummary,
            hrvSummary,
            activitySummary,
            callback
        )
    }

    override fun initAi(initResult: (Boolean) -> Unit, result: WKChatGptCallback) {
        kitManager.proxySubject.value!!.aiAbility.initAi(initResult,result)
    }

    override fun generateAIHealthGuidance(callback: (WKAIHealthGuidance) -> Unit) {
        kitManager.proxySubject.value!!.aiAbility.generateAIHealthGuidance(callback)
    }

}

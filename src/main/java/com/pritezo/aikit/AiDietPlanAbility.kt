/*
 * Diet-plan contract: parameters go in and one report comes out as a Single, with a shared
 * fallback for kits that lack the ability.
 */
package com.pritezo.aikit

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiDietPlanParams
import com.pritezo.aikit.model.AiDietPlanReport

import io.reactivex.rxjava3.core.Single

interface AiDietPlanAbility {

    fun dietPlan(params: AiDietPlanParams): Single<AiDietPlanReport>


    companion object {
        // Fallback object: every call returns a Single that fails with AiOperationException when
        // subscribed, instead of throwing.
        val Unsupported: AiDietPlanAbility = object : AiDietPlanAbility {
            override fun dietPlan(params: AiDietPlanParams): Single<AiDietPlanReport> =
                Single.error(AiOperationException("diet plan ability not supported by this channel"))
        }
    }
}

/*
 * Health-analysis contract: parameters go in and one report comes out as a Single, with a shared
 * fallback for kits that lack the ability.
 */
package com.pritezo.aikit

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiHealthAnalyzeParams
import com.pritezo.aikit.model.AiHealthReport

import io.reactivex.rxjava3.core.Single

interface AiHealthAbility {

    fun analyze(params: AiHealthAnalyzeParams): Single<AiHealthReport>


    companion object {
        // Fallback object: every call returns a Single that fails with AiOperationException when
        // subscribed, instead of throwing.
        val Unsupported: AiHealthAbility = object : AiHealthAbility {
            override fun analyze(params: AiHealthAnalyzeParams): Single<AiHealthReport> =
                Single.error(AiOperationException("health ability not supported by this channel"))
        }
    }
}

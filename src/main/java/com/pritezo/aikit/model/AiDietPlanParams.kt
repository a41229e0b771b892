package com.pritezo.aikit.model

/**
 * Diet plan request params.
 *
 * @property language App language tag.
 * @property gender User gender.
 * @property age User age.
 * @property height User height.
 * @property weight User weight.
 * @property targetWeight Goal weight.
 * @property weightLossCycle Plan cycle.
 * @property allergies Optional allergy notes.
 * @property dislikedFoods Optional disliked foods.
 * @property preferredCuisine Optional preferred cuisine style.
 * @property extras Extra fields.
 * @property gatewayBaseUrl Optional override of the gateway base URL.
 */
class AiDietPlanParams(
    val language: String,
    val gender: String,
    val age: String,
    val height: String,
    val weight: String,
    val targetWeight: String,
    val weightLossCycle: String,
    val allergies: String? = null,
    val dislikedFoods: String? = null,
    val preferredCuisine: String? = null,
    val extras: Map<String, String> = emptyMap(),
    val gatewayBaseUrl: String? = null,
)

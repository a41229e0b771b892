package com.pritezo.aikit.model

/**
 * Health metric key for analysis report items.
 *
 * @property value Raw key value.
 */
enum class AiHealthMetricKey(val value: String) {
    /**
     * Values match AiHealthData field names, except STEPS uses "steps" rather than "step".
     */
    HEART_RATE("heartRate"),
    HRV("hrv"),
    BLOOD_OXYGEN("bloodOxygen"),
    BLOOD_PRESSURE("bloodPressure"),
    TEMPERATURE("temperature"),
    STRESS("stress"),
    SLEEP("sleep"),
    STEPS("steps"),
}

package com.pritezo.aikit.model

/**
 * Health input metrics.
 *
 * @property gender User gender.
 * @property age Age.
 * @property height Height.
 * @property weight Weight.
 * @property date Optional date string.
 * @property step Step count.
 * @property sleep Sleep metrics.
 * @property heartRate Heart rate range.
 * @property bloodOxygen Blood oxygen range.
 * @property hrv HRV metrics.
 * @property stress Stress range.
 * @property bloodPressure Blood pressure metrics.
 * @property temperature Temperature metrics.
 * @property extras Extra fields.
 */
class AiHealthData(
    val gender: String? = null,
    val age: Double? = null,
    val height: Double? = null,
    val weight: Double? = null,
    val date: String? = null,
    val step: Double? = null,
    val sleep: AiHealthSleepData? = null,
    val heartRate: AiHealthRange? = null,
    val bloodOxygen: AiHealthRange? = null,
    val hrv: AiHealthHrvData? = null,
    val stress: AiHealthRange? = null,
    val bloodPressure: AiHealthBloodPressureData? = null,
    val temperature: AiHealthTemperatureData? = null,
    val extras: Map<String, Any> = emptyMap(),
)

package com.pritezo.aikit.model

/**
 * Health risk level for analysis output.
 *
 * @property value Raw risk level value.
 */
enum class AiHealthRiskLevel(val value: String) {
    /**
     * Raw values are lowercase and distinct, so each value maps back to one level.
     */
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
}

/*
 * A list of health readings, each with type, level, steps and heart rates, all as strings.
 */
package com.daltenix.ctc.base

data class HealthData(
    val list: List<Data>,
) {
    data class Data(
        val type: String,
        val level: String,
        val steps: String,
        val heartRate: String,
        val minHeartRate: String,
        val avgHeartRate: String,
    )
}

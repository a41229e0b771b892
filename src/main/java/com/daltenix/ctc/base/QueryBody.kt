/*
 * Pairs a payload of any type with the device id it belongs to.
 */
package com.daltenix.ctc.base

data class QueryBody<T>(
    val list: T,
    val deviceId: String,
)

package com.pritezo.fitcloud.sdk.v2.model.settings

/** A medal earned on the watch: its kind, how often and when. */
data class FcMedal(val type: Int, val number: Int, val timestamp: Long)

/** The medals the watch holds and the kinds it supports. */
data class FcMedalAndSupport(val supportTypes: List<Int>, val medals: List<FcMedal>)

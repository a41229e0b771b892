package com.pritezo.fitcloud.sdk.v2.model.special.cricket

/** A cricket match being played: the teams and their current scores. */
data class FcCricketLiveMatch(
    val matchId: Long,
    val team1: String,
    val team2: String,
    val score1: String,
    val score2: String,
)

/** A finished cricket match and its result. */
data class FcCricketMatchResult(val matchId: Long, val team1: String, val team2: String, val result: String)

/** A cricket match to come, starting at [startTime] (ms). */
data class FcCricketUpcomingMatch(val matchId: Long, val team1: String, val team2: String, val startTime: Long)

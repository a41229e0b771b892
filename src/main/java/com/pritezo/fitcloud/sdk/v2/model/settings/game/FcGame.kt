package com.pritezo.fitcloud.sdk.v2.model.settings.game

/** The place of one game in the ranking and whether it rises. */
data class FcGameRankingTrend(val gameType: Int, val ranking: Int, val trend: Int)

/** A place on the watch for a game's skin: the game, its skin number and the space in KB. */
data class FcGameSpace(val gameType: Int, val skinNum: Int, val spaceSize: Int, val binFlag: Byte = 0)

/*
 * Reports a game's ranking and how it moved, with the move kept as a raw Int that the Trend
 * constants label, and a toString listing all three fields.
 */
package com.pritezo.wearkit.apis.model.b2b

public data class HsdGameRankingTrend(
    val gameType: Int,
    val ranking: Int,
    /**
     * [Trend]
     */
    val trend: Int,
) {
    /**
     * BINARY retention keeps Trend in compiled classes but not at runtime; trend stays a plain
     * Int, so values outside 0 to 2 are not rejected.
     */
    @Retention(AnnotationRetention.BINARY)
    public annotation class Trend {
        public companion object {
            /**
             * Down
             */
            public const val DOWN: Int = 0

            /**
             * Not Change
             */
            public const val UNCHANGED: Int = 1

            /**
             * Up
             */
            public const val UP :Int= 2
        }
    }

    /**
     * Gives data-class style text, e.g. HsdGameRankingTrend(gameType=1, ranking=3, trend=2).
     */
    override fun toString(): String {
        return StringBuilder()
            .append("HsdGameRankingTrend(")
            .append("gameType=").append(gameType).append(", ")
            .append("ranking=").append(ranking).append(", ")
            .append("trend=").append(trend).append(')')
            .toString()
    }
}

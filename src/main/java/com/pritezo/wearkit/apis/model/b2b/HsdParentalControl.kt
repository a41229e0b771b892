/*
 * Models parental-control settings: a master switch and a list of Items, each naming a feature by
 * an Id constant, a Mode of block or allow, its own switch and a list of Periods. Id and Mode are
 * only plain Int constants, so nothing checks that an item's id or mode is one of them. Only
 * Period overrides toString.
 */
package com.pritezo.wearkit.apis.model.b2b

public data class HsdParentalControl(
    val isEnabled: Boolean,
    val items: List<Item>,
) {

    /**
     * Each Item has an isEnabled of its own beside the outer one; its periods list may be empty.
     */
    public data class Item(
        /**
         * [Id]
         */
        val id: Int,
        val isEnabled: Boolean,
        /**
         * [Mode]
         */
        val mode: Int,
        val periods: List<Period>,
    )

    /**
     * Id codes run from 1 to 8, so no feature uses 0.
     */
    @Retention(AnnotationRetention.BINARY)
    public annotation class Id {
        public companion object {
            /**
             * App: Dial
             */
            public const val MODIFY_DIAL: Int = 1

            /**
             * App: Game
             */
            public const val ENTER_GAME: Int = 2

            /**
             * App: Calculator
             */
            public const val ENTER_CALCULATOR: Int = 3

            /**
             * App: Task
             */
            public const val ENTER_TASK: Int = 4

            /**
             * App: Date&Time
             */
            public const val ENTER_DATE_TIME: Int = 5

            /**
             * App: Music
             */
            public const val ENTER_MUSIC: Int = 6

            /**
             * App: Settings
             */
            public const val ENTER_SETTINGS: Int = 7

            /**
             * App: Alarm
             */
            public const val MODIFY_ALARM: Int = 8
        }
    }

    /**
     * Keeps start, end and repeat as raw Ints, in the same shape as HsdClassRoomMode.
     */
    public data class Period(
        val start: Int,
        val end: Int,
        val repeat: Int,
    ) {
        /**
         * Produces data-class style text, e.g. Period(start=1, end=2, repeat=3).
         */
        override fun toString(): String {
            return StringBuilder()
                .append("Period(")
                .append("start=").append(start).append(", ")
                .append("end=").append(end).append(", ")
                .append("repeat=").append(repeat).append(')')
                .toString()
        }

    }

    /**
     * BLOCK is 0, so a zero mode reads as BLOCK.
     */
    @Retention(AnnotationRetention.BINARY)
    public annotation class Mode {
        public companion object {
            public const val BLOCK: Int = 0
            public const val ALLOW: Int = 1
        }
    }
}

package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * The detail lists and the sport-specific data default to null, and companionSport defaults to
 * NONE.
 */
class FcSportData(
    timestamp: Long,
    val type: Int,
    val duration: Int,
    val distance: Float,
    val distanceMeters: Int,
    val calories: Float,
    val steps: Int,
    val items: List<FcSportItem>? = null,            //Detail data
    val sportId: String?,
    val displayConfigs: IntArray?,
    val heartRateItems: List<FcSportHeartRateItem>? = null,
    val swimData: FcSwimData? = null,                //Swimming sports data
    val ropeSkippingData: FcRopeSkippingData? = null,//Rope Skipping Sports Data
    val rowingMachineData: FcRowingMachineData? = null,//Rowing Machine Sports Data
    val sportDetail: FcSportDetail? = null,
    val companionSport: CompanionSport = CompanionSport.NONE //accompany sport
) : FcTimestampData(timestamp) {

    /**
     * The codes cover 0x01 through 0x21 with no gaps, so a new code must not reuse any of these
     * values.
     */
    companion object {
        const val DISPLAY_DURATION: Int = 0x01
        const val DISPLAY_HEART_RATE: Int = 0x02
        const val DISPLAY_STEP: Int = 0x03
        const val DISPLAY_DISTANCE: Int = 0x04
        const val DISPLAY_CALORIES: Int = 0x05
        const val DISPLAY_AVG_SPEED: Int = 0x06
        const val DISPLAY_AVG_PACE: Int = 0x07
        const val DISPLAY_AVG_STEP_FREQUENCY: Int = 0x08
        const val DISPLAY_AVG_STEP_LENGTH: Int = 0x09
        const val DISPLAY_SUM_RISE: Int = 0x0A
        const val DISPLAY_SUM_DECLINE: Int = 0x0B
        const val DISPLAY_SWIM_TRIPS: Int = 0x0C
        const val DISPLAY_SWIM_STROKES: Int = 0x0D
        const val DISPLAY_SWIM_STYLE: Int = 0x0E
        const val DISPLAY_SWIM_STROKE_RATE: Int = 0x0F
        const val DISPLAY_SWIM_EFFICIENCY: Int = 0x10
        const val DISPLAY_TRIGGER_TIMES: Int = 0x11    //trigger time for rope skipping
        const val DISPLAY_TRIGGER_FREQUENCY = 0x12     //trigger frequency for rope skipping
        const val DISPLAY_INTERRUPT_TIMES = 0x13       //rope skipping interrupt times
        const val DISPLAY_CONTINUOUS_TIMES = 0x14      //continuous rope skipping times
        const val DISPLAY_AVG_HEART_RATE = 0x15        //average heart rate
        const val DISPLAY_MAX_HEART_RATE = 0x16        //maximum heart rate
        const val DISPLAY_MIN_HEART_RATE = 0x17        //minimum heart rate
        /**
         * 0x1A and 0x1B are declared before 0x18 and 0x19, so the declaration order is not
         * numeric.
         */
        const val DISPLAY_FASTEST_PACE = 0x1A          //fastest pace
        const val DISPLAY_SLOWEST_PACE = 0x1B          //slowest pace
        const val DISPLAY_MAX_SPEED = 0x18             //maximum speed
        const val DISPLAY_MIN_SPEED = 0x19             //minimum speed
        const val DISPLAY_MAX_STEP_FREQUENCY = 0x1C    //maximum step frequency
        const val DISPLAY_MIN_STEP_FREQUENCY = 0x1D    //minimum step frequency
        const val DISPLAY_HEART_RATE_ZONE = 0x1E       //heart zone time
        const val DISPLAY_GPS_TRACK = 0x1F             //gps track
        const val DISPLAY_REALTIME_SPEED: Int = 0x20    //real time speed
        const val DISPLAY_REALTIME_HEART_RATE = 0x21   //real time heart rate
    }


    /**
     * value is each entry's numeric code and is kept separate from ordinal, though the two match
     * here.
     */
    enum class CompanionSport(val value: Int) {
        NONE(0x00),
        APP(0x01),
        DEVICE(0x02)
    }

    /**
     * contentToString prints the IntArray's elements rather than its identity. The timestamp and
     * the swim, rope-skipping and rowing data are not printed.
     */
    override fun toString(): String {
        return "FcSportData(type=$type, companionSport=$companionSport, duration=$duration, distance=$distance, distanceMeters=$distanceMeters, calories=$calories, steps=$steps, items=$items, heartRateItems=$heartRateItems, sportId=$sportId, displayConfigs=${displayConfigs.contentToString()}, sportDetail=$sportDetail)"
    }
}

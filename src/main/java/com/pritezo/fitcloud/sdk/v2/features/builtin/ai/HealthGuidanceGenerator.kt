/*
 * Turns one day's sleep, HRV and activity records into an FcAIHealthGuidance made of a headline
 * message, a short list of tips and a disclaimer. generate rates each input on its own as a Rating
 * or ActivityLevel, with UNKNOWN when the input is null or unusable, and then passes the three
 * ratings to buildGuidance. buildMainText picks one message through a fixed priority chain, and
 * buildActionItems draws at most one tip per known rating from a suggestion pool. The default
 * locale is read through usesPrimaryLanguage on every build and chooses between two parallel sets
 * of texts, pools and disclaimers. Apart from the lazy disclaimers, nothing changes after
 * initialization, and only the tip choice varies between calls.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

import com.pritezo.fitcloud.sdk.v2.model.data.FcActivityDailyData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHRVDaily
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepData
import com.pritezo.fitcloud.sdk.v2.utils.SleepCalculateHelper
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Stateless rules engine: the rating functions are pure arithmetic over the input records, and the
 * build functions depend only on the three ratings, the default locale and Random.
 */
internal object HealthGuidanceGenerator {

    // region Models

    enum class Rating { GOOD, MODERATE, POOR, UNKNOWN }
    /**
     * UNKNOWN in either enum marks a signal that was absent or unusable; every builder below skips
     * or special-cases it rather than treating it as a low score.
     */
    enum class ActivityLevel { HIGH, MODERATE, LOW, UNKNOWN }

    /**
     * One message per combination that buildMainText can select; the two implementations below
     * must supply every property so that switching locale never leaves a case without text.
     */
    interface GuidanceTexts {
        val highActivityPoorRecovery: String
        val highActivityPoorSleep: String
        val highActivity: String
        val poorSleepPoorRecovery: String
        val poorSleep: String
        val poorRecovery: String
        val moderateSleepModerateRecovery: String
        val moderateSleep: String
        val moderateRecovery: String
        val highActivityModerate: String
        val moderateActivity: String
        val allGoodHigh: String
        val allGoodModerate: String
        val allGoodNoActivity: String
        val goodSleep: String
        val goodRecovery: String
        val lowActivity: String
        val lowActivityNoData: String
        val noData: String
        val general: String
    }

    /**
     * Each getter runs decode on every access instead of caching, so each headline lookup decodes
     * again.
     */
    object LocalizedTexts : GuidanceTexts {
        override val noData: String
            get() = decode("")
        override val lowActivityNoData: String
            get() = decode("")
        override val general: String
            get() = decode("")
        override val lowActivity: String
            get() = decode("")
        override val poorRecovery: String
            get() = decode("")
        override val poorSleep: String
            get() = decode("")
        override val poorSleepPoorRecovery: String
            get() = decode("")
        override val highActivityPoorSleep: String
            get() = decode("")
        override val highActivityPoorRecovery: String
            get() = decode("")
        override val highActivity: String
            get() = decode("")
        override val moderateActivity: String
            get() = decode("")
        override val goodSleep: String
            get() = decode("")
        override val goodRecovery: String
            get() = decode("")
        override val moderateSleep: String
            get() = decode("")
        override val moderateRecovery: String
            get() = decode("")
        override val allGoodNoActivity: String
            get() = decode("")
        override val allGoodHigh: String
            get() = decode("")
        override val allGoodModerate: String
            get() = decode("")
        override val highActivityModerate: String
            get() = decode("")
        override val moderateSleepModerateRecovery: String
            get() = decode("")
    }

    /**
     * Mirrors LocalizedTexts property for property; buildMainText chooses between the two per
     * call.
     */
    object FallbackTexts : GuidanceTexts {
        override val noData: String
            get() = decode("")
        override val lowActivityNoData: String
            get() = decode("")
        override val general: String
            get() = decode("")
        override val lowActivity: String
            get() = decode("")
        override val poorRecovery: String
            get() = decode("")
        override val poorSleep: String
            get() = decode("")
        override val poorSleepPoorRecovery: String
            get() = decode("")
        override val highActivityPoorSleep: String
            get() = decode("")
        override val highActivityPoorRecovery: String
            get() = decode("")
        override val highActivity: String
            get() = decode("")
        override val moderateActivity: String
            get() = decode("")
        override val goodSleep: String
            get() = decode("")
        override val goodRecovery: String
            get() = decode("")
        override val moderateSleep: String
            get() = decode("")
        override val moderateRecovery: String
            get() = decode("")
        override val allGoodNoActivity: String
            get() = decode("")
        override val allGoodHigh: String
            get() = decode("")
        override val allGoodModerate: String
            get() = decode("")
        override val highActivityModerate: String
            get() = decode("")
        override val moderateSleepModerateRecovery: String
            get() = decode("")
    }
    // endregion

    // region Data-driven suggestion pool
    data class SuggestionPool(
        val sleep: Map<Rating, List<String>>,
        val recovery: Map<Rating, List<String>>,
        val activity: Map<String, List<String>>
    )

    /**
     * Built eagerly when the object is first initialized. Each sleep and recovery rating has five
     * tips and each of the three activity keys has five, while UNKNOWN has no entry;
     * buildActionItems never looks it up.
     */
    private val primaryPool = SuggestionPool(
        sleep = mapOf(
            Rating.GOOD to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            Rating.MODERATE to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            Rating.POOR to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            )
        ),
        recovery = mapOf(
            Rating.GOOD to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            Rating.MODERATE to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            Rating.POOR to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
            )
        ),
        activity = mapOf(
            "" to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            "moderate" to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            "high" to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            )
        ),
    )

    /**
     * Same shape as primaryPool, so the same keys resolve in either language.
     */
    private val fallbackPool = SuggestionPool(
        sleep = mapOf(
            Rating.GOOD to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
            ),
            Rating.MODERATE to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
            ),
            Rating.POOR to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
            )
        ),
        recovery = mapOf(
            Rating.GOOD to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            Rating.MODERATE to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            Rating.POOR to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
            )
        ),
        activity = mapOf(
            "" to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            "moderate" to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            ),
            "high" to listOf(
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
            )
        )
    )
    // endregion

    private val primaryDisclaimer by lazy { decode("vhiZm+Ip2cTgS5LRvhi5mM4L2MXURavavxuEmtsG2cXtRJLevTO6mtUh1P/ZTIDzvhuxm+c/2MfgRrDEvTWrl/Up2un3RbTpvBGHmMw02MHHRbHRuSO+") }

    /**
     * Both disclaimers are lazy, so each string is decoded once, on the first build that needs
     * that language.
     */
    private val fallbackDisclaimer by lazy { decode("DstZXzvBUwk/g08KPcRZDC7KUxEpg10NP4NaECiDWB4zz0VfMsZdEy7LHBI7zV0YP85ZES6DTho8xk4aNMBZXzXNUAZ6wlIbetBUEC/PWF80zEhfOMYcCinGWF870BwSP8dVHDvPHBszwlsRNdBVDHrMTl8u0VkeLs5ZES6N") }

    /**
     * The callback is invoked synchronously before generate returns; nothing is deferred to
     * another thread here.
     */
    fun generate(
        sleepData: FcSleepData?,
        hrvDaily: FcHRVDaily?,
        activityData: FcActivityDailyData?,
        callback: (FcAIHealthGuidance) -> Unit
    ) {
        // A null record and a record that rates as unusable both end up as UNKNOWN, so downstream
        // code cannot tell them apart.
        val sleepRating = sleepData?.let { rateSleep(it) } ?: Rating.UNKNOWN
        val recoveryRating = hrvDaily?.let { rateRecovery(it) } ?: Rating.UNKNOWN
        val activityLevel = activityData?.let { rateActivity(it) } ?: ActivityLevel.UNKNOWN

        callback(buildGuidance(sleepRating, recoveryRating, activityLevel))
    }

    /**
     * Scores a night out of 100: up to 40 for time asleep, up to 50 for the stage mix and up to 10
     * for little waking. Example: deep 90, light 240, awake 30, REM 90 gives total 450,
     * durationScore 420/480*40 = 35, deep ratio 0.20 → 25, REM ratio 0.20 → 25, awake ratio 0.067
     * → penalty 3, so 10 − 3 = 7; the sum is 92, which is GOOD.
     */
    fun rateSleep(sleepData: FcSleepData): Rating {
        if (sleepData.items.isEmpty()) return Rating.UNKNOWN
        // The first four entries of the result are read as deep, light, awake and REM minutes, in
        // that order.
        val durations = SleepCalculateHelper.calculateDuration(sleepData.items)
        val deepMinutes = durations[0]
        val lightMinutes = durations[1]
        val awakeMinutes = durations[2]
        val remMinutes = durations[3]
        // Awake time is counted in the total, so every ratio below is a share of time in bed and
        // not of time asleep.
        val totalSleepMinutes = lightMinutes + deepMinutes + remMinutes + awakeMinutes

        // Guards the divisions below against zero when items exist but carry no minutes.
        if (totalSleepMinutes == 0) return Rating.UNKNOWN
        val hasRemData = remMinutes > 0

        val deepRatio = deepMinutes.toDouble() / totalSleepMinutes
        val remRatio = remMinutes.toDouble() / totalSleepMinutes
        val awakeRatio = awakeMinutes.toDouble() / totalSleepMinutes

        // Eight hours of actual sleep earns the full 40; longer nights are capped, and 240 minutes
        // asleep earns 20.
        val durationScore = ((totalSleepMinutes - awakeMinutes).toDouble() / 480.0 * 40.0).coerceAtMost(40.0)

        // Without REM the deep score carries the whole stage weight (50/30/10), so both branches
        // top out at 50 stage points.
        val deepScore = if (hasRemData) ratioScore(deepRatio, 25, 15, 5) else ratioScore(deepRatio, 50, 30, 10)
        val remScore = if (hasRemData) smallRatioScore(remRatio, 25, 15, 5) else 0
        val awakePenalty = when {
            awakeRatio < 0.05 -> 0
            awakeRatio <= 0.10 -> 3
            awakeRatio <= 0.20 -> 7
            else -> 10
        }

        // The maximum is 40 + 25 + 25 + 10 = 100 with REM and 40 + 50 + 0 + 10 = 100 without it;
        // coerceIn only clamps, and roundToInt absorbs the fractional duration score.
        val totalScore = (durationScore + deepScore + remScore + (10 - awakePenalty)).roundToInt().coerceIn(0, 100)
        // Thresholds: 80 and above is GOOD, 60 to 79 is MODERATE, anything lower is POOR.
        return when {
            totalScore >= 80 -> Rating.GOOD
            totalScore >= 60 -> Rating.MODERATE
            else -> Rating.POOR
        }
    }

    /**
     * Three-band scoring for the deep-sleep share: 0.20–0.60 inclusive earns bestP, the ranges
     * just outside it earn midP, and everything else earns lowP. Example: 0.17 with REM data gives
     * 15.
     */
    fun ratioScore(ratio: Double, bestP: Int, midP: Int, lowP: Int): Int {
        return when {
            ratio in 0.20..0.60 -> bestP
            (ratio in 0.15..<0.20) || (ratio in 0.61..0.65) -> midP
            else -> lowP
        }
    }

    /**
     * Same banding shifted down for the REM share: 0.10–0.30 earns bestP, and 0.07 earns midP.
     */
    fun smallRatioScore(ratio: Double, bestP: Int, midP: Int, lowP: Int): Int {
        return when {
            ratio in 0.10..0.30 -> bestP
            (ratio in 0.05..<0.10) || (ratio in 0.31..0.35) -> midP
            else -> lowP
        }
    }

    /**
     * Compares the day's average HRV with the personal baseline as a percentage capped at 100.
     * Example: average 45 against baseline 50 gives 90, which is GOOD; 35 gives 70, which is
     * MODERATE.
     */
    fun rateRecovery(hrvDaily: FcHRVDaily): Rating {
        // A zero or negative average is treated as missing rather than as a very poor score.
        if (hrvDaily.hrvAvg <= 0) return Rating.UNKNOWN
        // When no positive baseline is recorded, 50 is used as the reference.
        val baseline = hrvDaily.baselineCenter.takeIf { it > 0 } ?: 50
        // The cap at 100 makes any average at or above the baseline score the same.
        val score = (hrvDaily.hrvAvg.toDouble() / baseline.toDouble() * 100.0).roundToInt().coerceIn(0, 100)
        return when {
            score >= 90 -> Rating.GOOD
            score >= 70 -> Rating.MODERATE
            else -> Rating.POOR
        }
    }

    /**
     * Builds a 0–10 score from steps (4 points at 10000), sportDuration/60/90 (3 points at 1.0)
     * and calories (3 points at 500), each capped. Example: 8000 steps → 3.2, sportDuration 2700 →
     * 45/90*3 = 1.5, 250 calories → 1.5, so the score is 6.2, which is MODERATE.
     */
    fun rateActivity(activityData: FcActivityDailyData): ActivityLevel {
        // Multiplying by 10, rounding and dividing by 10 keeps one decimal, so a raw 7.96 rounds
        // to 8.0 and counts as HIGH.
        val score = ((Math.round(
            ((activityData.step / 10000.0 * 4.0).coerceAtMost(4.0) +
                    (activityData.sportDuration / 60.0 / 90.0 * 3.0).coerceAtMost(3.0) +
                    (activityData.calorie / 500.0 * 3.0).coerceAtMost(3.0)
                    ) * 10.0
        ) / 10.0).toFloat())
        // There is no UNKNOWN result here: a record of all zeros rates LOW, and UNKNOWN comes only
        // from a null record in generate.
        return when {
            score >= 8.0f -> ActivityLevel.HIGH
            score >= 4.0f -> ActivityLevel.MODERATE
            else -> ActivityLevel.LOW
        }
    }

    /**
     * The timestamp is local midnight of the day of the call, not of the data's own day.
     */
    fun buildGuidance(
        sleep: Rating,
        recovery: Rating,
        activity: ActivityLevel
    ): FcAIHealthGuidance {
        // The headline and the tips are chosen independently from the same three ratings, so they
        // can stress different signals.
        val mainText = buildMainText(sleep, recovery, activity)
        val actionItems = buildActionItems(sleep, recovery, activity)
        // Positional arguments: day start, headline, tips, disclaimer; the language is checked
        // again here, apart from the checks inside the two builders.
        return FcAIHealthGuidance(
            todayStartEpochSeconds(),
            mainText,
            actionItems,
            if (usesPrimaryLanguage()) primaryDisclaimerText() else fallbackDisclaimerText()
        )
    }

    /**
     * Returns zero to three tips in a fixed order: sleep, then recovery, then activity. Each known
     * rating contributes exactly one randomly chosen tip.
     */
    fun buildActionItems(
        sleep: Rating,
        recovery: Rating,
        activity: ActivityLevel
    ): List<String> {
        val items = mutableListOf<String>()
        // Because the pool is chosen per call, tips follow the current default locale, even after
        // it changes at runtime.
        val pool = if (usesPrimaryLanguage()) primaryPool else fallbackPool
        // UNKNOWN signals add no tip, so with all three unknown the list is empty.
        if (sleep != Rating.UNKNOWN) {
            val list = pool.sleep[sleep]
            items.add(list.pickRandom())
        }
        if (recovery != Rating.UNKNOWN) {
            val list = pool.recovery[recovery]
            items.add(list.pickRandom())
        }
        if (activity != ActivityLevel.UNKNOWN) {
            // The when must be exhaustive, so UNKNOWN maps to null even though the enclosing check
            // already excludes it.
            val key = when (activity) {
                ActivityLevel.HIGH -> "high"
                ActivityLevel.MODERATE -> "moderate"
                ActivityLevel.LOW -> ""
                ActivityLevel.UNKNOWN -> null
            }
            // A null key skips the tip entirely instead of falling back to a generic entry.
            key?.let {
                val list = pool.activity[it]
                items.add(list.pickRandom())
            }
        }
        return items
    }

    /**
     * The first matching branch wins, so the order of the conditions is the priority: poor signals
     * outrank moderate ones, which outrank good ones. Example: sleep GOOD, recovery POOR, activity
     * HIGH matches the second branch and gives highActivityPoorRecovery, even though sleep is
     * good.
     */
    fun buildMainText(
        sleep: Rating,
        recovery: Rating,
        activity: ActivityLevel
    ): String {
        // The message set follows the same locale check as the pool and the disclaimer.
        val texts = if (usesPrimaryLanguage()) LocalizedTexts else FallbackTexts
        val specialTexts = when {
            // Only the case with all three signals missing gets the no-data message; any single
            // known signal moves on.
            sleep == Rating.UNKNOWN && recovery == Rating.UNKNOWN && activity == ActivityLevel.UNKNOWN -> texts.noData
            // High activity combined with poor recovery is checked before poor sleep, so when both
            // recovery and sleep are poor under high activity, the recovery message is shown.
            activity == ActivityLevel.HIGH && recovery == Rating.POOR -> texts.highActivityPoorRecovery
            activity == ActivityLevel.HIGH && sleep == Rating.POOR -> texts.highActivityPoorSleep
            // Reached only when activity is not HIGH or neither high-activity case applied.
            sleep == Rating.POOR && recovery == Rating.POOR -> texts.poorSleepPoorRecovery
            sleep == Rating.POOR -> texts.poorSleep
            recovery == Rating.POOR -> texts.poorRecovery
            // From here on, no signal is POOR.
            activity == ActivityLevel.HIGH && (sleep == Rating.MODERATE || recovery == Rating.MODERATE) -> texts.highActivityModerate
            sleep == Rating.MODERATE && recovery == Rating.MODERATE -> texts.moderateSleepModerateRecovery
            sleep == Rating.MODERATE -> texts.moderateSleep
            recovery == Rating.MODERATE -> texts.moderateRecovery
            // Low activity outranks good sleep and recovery, so GOOD/GOOD/LOW gives lowActivity
            // and not an all-good message.
            activity == ActivityLevel.LOW && (sleep != Rating.UNKNOWN || recovery != Rating.UNKNOWN) -> texts.lowActivity
            activity == ActivityLevel.LOW && sleep == Rating.UNKNOWN && recovery == Rating.UNKNOWN -> texts.lowActivityNoData
            // The all-good branches need both sleep and recovery GOOD; one GOOD with the other
            // UNKNOWN falls through to highActivity, moderateActivity, goodSleep or goodRecovery.
            sleep == Rating.GOOD && recovery == Rating.GOOD && activity == ActivityLevel.HIGH -> texts.allGoodHigh
            sleep == Rating.GOOD && recovery == Rating.GOOD && activity == ActivityLevel.MODERATE -> texts.allGoodModerate
            sleep == Rating.GOOD && recovery == Rating.GOOD && activity == ActivityLevel.UNKNOWN -> texts.allGoodNoActivity
            // Reached with HIGH activity only when sleep and recovery are each GOOD or UNKNOWN and
            // not both GOOD.
            activity == ActivityLevel.HIGH -> texts.highActivity
            activity == ActivityLevel.MODERATE -> texts.moderateActivity
            sleep == Rating.GOOD -> texts.goodSleep
            recovery == Rating.GOOD -> texts.goodRecovery
            else -> texts.general
        }
        return specialTexts
    }

    /**
     * Returns an empty string when the map has no list for the key; otherwise it picks a uniform
     * random index, so repeated builds with the same ratings can return different tips.
     */
    fun List<String>?.pickRandom(): String {
        val list = this ?: return ""
        return list[Random.nextInt(list.size)]
    }

    /**
     * Reads the JVM default locale on every call; nothing is cached, so a locale change applies to
     * the next build.
     */
    fun usesPrimaryLanguage(): Boolean {
        return Locale.getDefault().language.startsWith("")
    }

    /**
     * Delegates to the lazy field, so the first call pays the decoding cost and later calls reuse
     * the result.
     */
    fun primaryDisclaimerText(): String = primaryDisclaimer

    fun fallbackDisclaimerText(): String = fallbackDisclaimer

    /**
     * Every text constant in this object goes through this one helper.
     */
    private fun decode(s: String): String = StringDecoder.decode(s)

    /**
     * Start of the current day in the default time zone, as whole epoch seconds.
     */
    fun todayStartEpochSeconds(): Long {
        val now = Calendar.getInstance()
        // HOUR_OF_DAY is used rather than HOUR so that midnight is set regardless of AM/PM.
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        // Integer division drops the milliseconds, which were already set to zero.
        return now.timeInMillis / 1000
    }
}

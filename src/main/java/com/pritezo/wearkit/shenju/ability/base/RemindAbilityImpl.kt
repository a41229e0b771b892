/*
 * Maps the watch SDK's sedentary and drink-water settings to and from WKRemind, and these are the
 * only two reminder types this ability reads or writes. Both settings use the same
 * WmSedentaryReminder shape, so toRemind and toSedentaryReminder serve both. They convert between
 * hour/minute pairs and minutes since midnight, and between frequency enums and minute intervals.
 * Reads fall back to a default WKRemind of the matching type when the SDK fails. Writes go through
 * addOrUpdateRemind, which dispatches on type, and RemindCompat tells callers which types and
 * fields are supported.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.common.WmNoDisturb
import com.base.sdk.entity.common.WmTimeFrequency
import com.base.sdk.entity.common.WmTimeRange
import com.base.sdk.entity.settings.WmSedentaryReminder
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKRemindAbility
import com.pritezo.wearkit.apis.model.WKRemind
import com.pritezo.wearkit.base.model.config.TimeRangeConfig
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class RemindAbilityImpl (private val rawSDK: SJUniWatch) : WKRemindAbility {

    override val compat: WKRemindAbility.Compat = RemindCompat()

    /**
     * An SDK error is swallowed here, so the caller gets a WKRemind carrying only the Sedentary
     * type instead of a failure.
     */
    private fun getSedentaryRemind(): Single<WKRemind> {
        return rawSDK.wmSettings.settingSedentaryReminder.get()
            .map { return@map toRemind(it, WKRemind.Type.Sedentary) }
            .onErrorReturnItem(WKRemind(type = WKRemind.Type.Sedentary))
    }

    private fun getDrinkWaterRemind(): Single<WKRemind> {
        return rawSDK.wmSettings.settingDrinkWater.get()
            .map { return@map toRemind(it, WKRemind.Type.DrinkWater) }
            .onErrorReturnItem(WKRemind(type = WKRemind.Type.DrinkWater))
    }

    private fun saveSedentaryRemind(remind: WKRemind): Completable {
        return rawSDK.wmSettings.settingSedentaryReminder.set(toSedentaryReminder(remind))
            .ignoreElement()
    }

    /**
     * Drink-water settings are written with the same conversion as sedentary ones, because the SDK
     * setting takes a WmSedentaryReminder.
     */
    private fun saveDrinkWaterRemind(remind: WKRemind): Completable {
        return rawSDK.wmSettings.settingDrinkWater.set(toSedentaryReminder(remind))
            .ignoreElement()
    }

    private fun toRemind(reminder: WmSedentaryReminder, type: WKRemind.Type): WKRemind {
        val remind = WKRemind(type)
        remind.isEnabled = reminder.isEnabled
        // Every remind read from the SDK reports PERIOD mode; toSedentaryReminder does not use the
        // mode.
        remind.mode = WKRemind.Mode.PERIOD
        // Times become minutes since midnight: for example, 13:30 gives 13 * 60 + 30 = 810.
        // toSedentaryReminder splits them back with / 60 and % 60.
        remind.start = reminder.timeRange.startHour * 60 + reminder.timeRange.startMinute
        remind.end = reminder.timeRange.endHour * 60 + reminder.timeRange.endMinute
        // The frequency's value counts steps of 30 minutes; WKRemind holds minutes.
        remind.interval = reminder.frequency.value * 30
        // The lunch-break no-disturb window maps onto dnd with the same minute conversion.
        val dnd = TimeRangeConfig(
            reminder.noDisturbLunchBreak.isEnabled,
            reminder.noDisturbLunchBreak.timeRange.startHour * 60 + reminder.noDisturbLunchBreak.timeRange.startMinute,
            reminder.noDisturbLunchBreak.timeRange.endHour * 60 + reminder.noDisturbLunchBreak.timeRange.endMinute
        )
        remind.dnd = dnd
        return remind
    }

    private fun toSedentaryReminder(remind: WKRemind): WmSedentaryReminder {
        // The interval in minutes, in steps of 30, picks the frequency. For example, 30 → 30
        // minutes, 60 → 1 hour, 90 → 1 hour 30. Under 60 falls into the 30-minute case.
        val step = remind.interval / 30
        // Integer division truncates. A 75-minute interval gives step 2 and maps to one hour, and
        // every interval of 90 or more, such as 120 (step 4), maps to 1 hour 30.
        val frequency = when {
            step <= 1 -> WmTimeFrequency.EVERY_30_MINUTES
            step == 2 -> WmTimeFrequency.EVERY_1_HOUR
            else -> WmTimeFrequency.EVERY_1_HOUR_30_MINUTES
        }
        return WmSedentaryReminder(
            isEnabled = remind.isEnabled,
            timeRange = WmTimeRange(
                startHour = remind.start / 60,
                startMinute = remind.start % 60,
                endHour = remind.end / 60,
                endMinute = remind.end % 60,
            ),
            frequency = frequency,
            noDisturbLunchBreak = WmNoDisturb(
                isEnabled = remind.dnd.isEnabled,
                timeRange = WmTimeRange(
                    startHour = remind.dnd.start / 60,
                    startMinute = remind.dnd.start % 60,
                    endHour = remind.dnd.end / 60,
                    endMinute = remind.dnd.end % 60,
                ),
            ),
        )
    }

    override fun addOrUpdateRemind(vararg reminds: WKRemind): Completable {
        // flatMapCompletable subscribes to every save at once and fails as soon as any one of them
        // fails. Types other than Sedentary and DrinkWater complete without touching the watch,
        // and an empty vararg completes at once.
        return Observable.fromIterable(reminds.asIterable())
            .flatMapCompletable {
                return@flatMapCompletable when (it.type) {
                    WKRemind.Type.Sedentary -> {
                        saveSedentaryRemind(it)
                    }
                    WKRemind.Type.DrinkWater -> {
                        saveDrinkWaterRemind(it)
                    }
                    else -> {
                        Completable.complete()
                    }
                }
            }
    }

    override fun deleteRemind(vararg types: WKRemind.Type.Custom): Completable {
        return Completable.complete()
    }

    /**
     * Each call reads both settings from the watch, then RemindTypeFinder picks the entry of the
     * matching type.
     */
    override fun requestRemind(type: WKRemind.Type): Single<Optional<WKRemind>> {
        return requestReminds().map(RemindTypeFinder(type))
    }

    override fun requestReminds(): Single<List<WKRemind>> {
        // merge emits in completion order, so the order of the two types in the list is not fixed.
        // Because each source recovers from errors, the list always holds exactly two entries.
        return Single.merge(
            getSedentaryRemind(),
            getDrinkWaterRemind()
        ).toList()
    }

    override fun setReminds(reminds: List<WKRemind>?): Completable {
        // A null list and an empty list both complete without contacting the watch.
        return if (reminds.isNullOrEmpty()) {
            Completable.complete()
        } else {
            addOrUpdateRemind(*reminds.toTypedArray())
        }
    }

    class RemindTypeFinder(private val type: WKRemind.Type) : Function<List<WKRemind>, Optional<WKRemind>> {
        override fun apply(list: List<WKRemind>): Optional<WKRemind> {
            // firstOrNull{} gives an empty Optional when the type is absent, for any type other
            // than Sedentary or DrinkWater.
            return Optional(list.firstOrNull { it.type == type })
        }
    }

    class RemindCompat : WKRemindAbility.Compat {
        /**
         * Zero means no custom reminders can be stored.
         */
        override val customRemindMaxNumber: Int = 0

        override fun isSupportType(type: Class<out WKRemind.Type>): Boolean {
            // The abstract Type class itself is rejected, so callers must pass a concrete subclass
            // such as Sedentary.
            if (type == WKRemind.Type::class.java) {
                throw IllegalArgumentException("Must be WKRemind.Type sub class")
            }
            return when (type) {
                WKRemind.Type.Sedentary::class.java,
                WKRemind.Type.DrinkWater::class.java,
                -> true
                else -> false
            }
        }

        override fun isSupportField(type: Class<out WKRemind.Type>, field: Int): Boolean {
            if (type == WKRemind.Type::class.java) {
                throw IllegalArgumentException("Must be WKRemind.Type sub class")
            }
            return when (type) {
                WKRemind.Type.Custom::class.java -> {
                    false
                }
                WKRemind.Type.TakeMedicine::class.java -> {
                    false
                }
                else -> {
                    // Every other subclass, including ones isSupportType reports as unsupported,
                    // returns true for fields 1, 2, 5 and 6 and false for all other field numbers.
                    when (field) {
                        1, 2, 5, 6 -> true
                        else -> false
                    }
                }
            }
        }
    }
}

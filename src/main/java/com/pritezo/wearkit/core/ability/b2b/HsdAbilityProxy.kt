/*
 * Forwards each HsdAbility request and setting to the hsdAbility of whichever kit proxySubject
 * holds when the method is called. Callers can keep one stable reference while the underlying kit
 * is replaced. The class keeps no state besides kitManager: each member reads proxySubject.value,
 * dereferences it with !!, walks b2b.hsdAbility and returns that object's Single or Completable
 * unchanged. The lookup happens when the method is called, not when the returned stream is
 * subscribed, so a stream created before a kit swap still talks to the previous kit. Calling any
 * member while the subject holds no kit throws NullPointerException at once instead of returning
 * an error stream.
 */
package com.pritezo.wearkit.core.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
import com.pritezo.wearkit.apis.model.b2b.HsdClassRoomMode
import com.pritezo.wearkit.apis.model.b2b.HsdGameRankingTrend
import com.pritezo.wearkit.apis.model.b2b.HsdGameRecord
import com.pritezo.wearkit.apis.model.b2b.HsdHabit
import com.pritezo.wearkit.apis.model.b2b.HsdParentalControl
import com.pritezo.wearkit.apis.model.b2b.HsdParentalMode
import com.pritezo.wearkit.apis.model.b2b.HsdTask
import com.pritezo.wearkit.apis.model.b2b.HsdUsageInfo
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class HsdAbilityProxy(private val kitManager: ProxyWearKit) : HsdAbility {

    /**
     * Hands back the current kit's compat object itself, so a reference kept by the caller is not
     * updated when the kit changes.
     */
    override val compat: HsdAbility.Compat
        get() = kitManager.proxySubject.value!!.b2b.hsdAbility.compat

    override fun exchangeTaskReward(): Single<Boolean> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.exchangeTaskReward()
    }

    override fun requestAppUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestAppUsageInfo()
    }

    override fun requestClassRoomMode(): Single<HsdClassRoomMode> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestClassRoomMode()
    }

    override fun requestGameHighestRecords(count: Int): Single<List<HsdGameRecord>> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestGameHighestRecords(count)
    }

    override fun requestGameUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestGameUsageInfo()
    }

    override fun requestHabits(): Single<List<HsdHabit>> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestHabits()
    }

    override fun requestParentalControl(): Single<HsdParentalControl> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestParentalControl()
    }

    override fun requestParentalMode(): Single<HsdParentalMode> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestParentalMode()
    }

    /**
     * The pair's Int and list come straight from the kit's reply; nothing here reshapes or checks
     * them.
     */
    override fun requestTasks(): Single<Pair<Int, List<HsdTask>>> {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.requestTasks()
    }

    override fun resetUsageInfo(): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.resetUsageInfo()
    }

    override fun setClassRoomMode(mode: HsdClassRoomMode): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.setClassRoomMode(mode)
    }

    override fun setGameRankingTrends(trends: List<HsdGameRankingTrend>): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.setGameRankingTrends(trends)
    }

    override fun setHabits(habits: List<HsdHabit>): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.setHabits(habits)
    }

    override fun setIceLabels(labels: List<String>): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.setIceLabels(labels)
    }

    override fun setParentalControl(control: HsdParentalControl): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.setParentalControl(control)
    }

    override fun setParentalMode(mode: HsdParentalMode): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.setParentalMode(mode)
    }

    /**
     * Arguments are passed through as given; any checking of the type value or the task list is
     * left to the kit.
     */
    override fun setTasks(type: Int, tasks: List<HsdTask>): Completable {
        return kitManager.proxySubject.value!!.b2b.hsdAbility.setTasks(type, tasks)
    }
}

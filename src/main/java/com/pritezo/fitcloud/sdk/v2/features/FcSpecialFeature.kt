package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.settings.FcTaskInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcClassRoomModeInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEuidInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcFestivalBlessingInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcGameplayInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcParentModeInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralData
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralResponse
import com.pritezo.fitcloud.sdk.v2.model.special.FcPhotovoltaicStation
import com.pritezo.fitcloud.sdk.v2.model.special.FcUsageCountInfo
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketLiveMatch
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketMatchResult
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketUpcomingMatch
import com.pritezo.fitcloud.sdk.v2.model.special.taxi.FcTaxiInfo
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenConfig
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenDanMu

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * These model-specific commands are kept apart from FcSettingsFeature. Their results are also
 * reported through RxJava types.
 */
interface FcSpecialFeature {

    /**
     * Get the list of Game Time
     */
    fun getGameplayTimesInfo(): Single<List<List<FcGameplayInfo>>>

    /**
     * setTaskInfo
     * @see getTaskMaxNum
     */
    fun setTaskInfo(totalCoins: Int, taskList: List<FcTaskInfo>): Completable

    /**
     * TaskInfo
     *  Pair : totalCoins ,taskList
     */
    fun getTaskInfo(): Single<Pair<Int, List<FcTaskInfo>>>

    /**
     * request Task Reward Exchange
     *  true : success
     *  false: fail
     *
     */
    fun requestTaskRewardExchange(): Single<Boolean>

    /**
     * Get the maximum number of tasks
     */
    fun getTaskMaxNum(): Int

    /**
     * set Festival blessing information
     */
    fun setFestivalBlessingTimes(festivalList:List<FcFestivalBlessingInfo>): Completable

    /**
     * Get Class Room Mode Information
     * @see setClassRoomModeInfo
     */
    fun getClassRoomModeInfo(): Single<FcClassRoomModeInfo>

    /**
     * set Class Room Mode Information
     */

    fun setClassRoomModeInfo(info: FcClassRoomModeInfo): Completable

    /**
     * The value read here has the same FcParentModeInfo type that setParentModeInfo accepts.
     */
    fun getParentModeInfo(): Single<FcParentModeInfo>
    /**
     * @see getParentModeInfo
     */
    fun setParentModeInfo(info: FcParentModeInfo): Completable

    fun setPeripheralData(data: FcPeripheralData): Completable

    /**
     * Requests arrive on this stream, and each one is answered through setPeripheralResponse.
     */
    fun observerPeripheralRequest(): Observable<FcPeripheralRequest>

    /**
     * @see observerPeripheralRequest
     */
    fun setPeripheralResponse(response: FcPeripheralResponse): Completable

    /**
     * set cricket Live Matches
     */
    fun setCricketLiveMatches(matches: List<FcCricketLiveMatch>): Completable

    /**
     * set cricket Match Results
     */
    fun setCricketMatchesResults(matches: List<FcCricketMatchResult>): Completable

    /**
     * set cricket Upcoming Matches
     */
    fun setCricketUpcomingMatches(matches: List<FcCricketUpcomingMatch>): Completable

    /**
     * @see setCricketLiveMatches setCricketMatchesResults
     * setCricketUpcomingMatches
     *
     * Set the order of the matches by their ids
     */
    fun setCricketMatchesOrders(orderedMatchIds: List<Long>): Completable

    /**
     * Both calls take a JSON string and return an Int result instead of just completing.
     */
    fun setGgUserInfo(json: String): Single<Int>

    fun setGgUserData(json: String): Single<Int>

    fun sendGomoreKeyInfo(status: Int, key: String): Completable

    fun setVibration( enabled: Boolean,mode: Int): Completable

    fun setPhotovoltaicStations(stations: List<FcPhotovoltaicStation>): Completable

    fun addUGreenDanMu(items: List<FcUGreenDanMu>): Completable

    /**
     * config is nullable, so null is an accepted argument. getUGreenConfig always yields a
     * non-null FcUGreenConfig.
     */
    fun setUGreenConfig(config: FcUGreenConfig?): Completable

    fun getUGreenConfig(): Single<FcUGreenConfig>

    fun clearUGreenDanMu(type: Int): Completable

    fun setTaxiInfo(info: FcTaxiInfo) : Completable

    fun setCustomAdvertising(values: ByteArray): Completable

    fun getDeviceSnInfo(): Single<String>

    fun getDeviceEUID(): Single<FcEuidInfo>

    /**
     * The result is a nested list, the same shape as getGameplayTimesInfo.
     */
    fun getUsageCountInfo(): Single<List<List<FcUsageCountInfo>>>

    fun resetUsageCount(): Completable

    fun dismissNotification(): Completable

    fun deleteNotification(deleteAll: Boolean, deleteIndex: Int): Completable

    fun getLieShengVersion(): Single<String>
}

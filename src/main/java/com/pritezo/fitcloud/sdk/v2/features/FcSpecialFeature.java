/*
 * Declares the special per-device operations the SDK offers on a connected watch: settings written
 * to it, values read back and requests the watch raises. Most calls return a Completable, which
 * carries no value and only signals completion or an error. The readers,
 * requestTaskRewardExchange, setGgUserInfo and setGgUserData return a Single with one value, and
 * observerPeripheralRequest returns an Observable that can emit many. getTaskMaxNum alone answers
 * directly with an int, so a caller can check the task limit before building the list for
 * setTaskInfo. Several calls pair a getter and a setter over one model type, such as the
 * classroom, parent and task settings.
 */
package com.pritezo.fitcloud.sdk.v2.features;

import com.pritezo.fitcloud.sdk.v2.model.settings.FcTaskInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.FcClassRoomModeInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.FcEuidInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.FcFestivalBlessingInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.FcGameplayInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.FcParentModeInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralData;
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest;
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralResponse;
import com.pritezo.fitcloud.sdk.v2.model.special.FcPhotovoltaicStation;
import com.pritezo.fitcloud.sdk.v2.model.special.FcUsageCountInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketLiveMatch;
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketMatchResult;
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketUpcomingMatch;
import com.pritezo.fitcloud.sdk.v2.model.special.taxi.FcTaxiInfo;
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenConfig;
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenDanMu;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

public interface FcSpecialFeature {

    /**
     * Get the list of Game Time
     */
    Single<List<List<FcGameplayInfo>>> getGameplayTimesInfo();

    /**
     * setTaskInfo
     * @see getTaskMaxNum
     */
    Completable setTaskInfo(int totalCoins, List<FcTaskInfo> taskList);

    /**
     * TaskInfo
     *  Pair : totalCoins ,taskList
     */
    Single<kotlin.Pair<Integer, List<FcTaskInfo>>> getTaskInfo();

    /**
     * request Task Reward Exchange
     *  true : success
     *  false: fail
     *
     */
    Single<Boolean> requestTaskRewardExchange();

    /**
     * Get the maximum number of tasks
     */
    int getTaskMaxNum();

    /**
     * set Festival blessing information
     */
    Completable setFestivalBlessingTimes(List<FcFestivalBlessingInfo> festivalList);

    /**
     * Get Class Room Mode Information
     * @see setClassRoomModeInfo
     */
    Single<FcClassRoomModeInfo> getClassRoomModeInfo();

    /**
     * set Class Room Mode Information
     */

    Completable setClassRoomModeInfo(FcClassRoomModeInfo info);

    /**
     * Returns the same model type that setParentModeInfo takes, so a value read here can be passed
     * back to the setter unchanged.
     */
    Single<FcParentModeInfo> getParentModeInfo();
    /**
     * @see getParentModeInfo
     */
    Completable setParentModeInfo(FcParentModeInfo info);

    /**
     * Sends data to the watch and yields no answer, only completion or an error.
     */
    Completable setPeripheralData(FcPeripheralData data);

    /**
     * The only call here returning an Observable, so it can emit any number of requests rather
     * than one value.
     */
    Observable<FcPeripheralRequest> observerPeripheralRequest();

    /**
     * @see observerPeripheralRequest
     */
    Completable setPeripheralResponse(FcPeripheralResponse response);

    /**
     * set cricket Live Matches
     */
    Completable setCricketLiveMatches(List<FcCricketLiveMatch> matches);

    /**
     * set cricket Match Results
     */
    Completable setCricketMatchesResults(List<FcCricketMatchResult> matches);

    /**
     * set cricket Upcoming Matches
     */
    Completable setCricketUpcomingMatches(List<FcCricketUpcomingMatch> matches);

    /**
     * @see setCricketLiveMatches setCricketMatchesResults
     * setCricketUpcomingMatches
     *
     * Set the order of the matches by their ids
     */
    Completable setCricketMatchesOrders(List<Long> orderedMatchIds);

    /**
     * Takes its input as a JSON string instead of a model type and answers with one Integer;
     * setGgUserData has the same shape.
     */
    Single<Integer> setGgUserInfo(String json);

    Single<Integer> setGgUserData(String json);

    Completable sendGomoreKeyInfo(int status, String key);

    Completable setVibration(boolean enabled, int mode);

    Completable setPhotovoltaicStations(List<FcPhotovoltaicStation> stations);

    Completable addUGreenDanMu(List<FcUGreenDanMu> items);

    Completable setUGreenConfig(FcUGreenConfig config);

    /**
     * Reads back the model type that setUGreenConfig takes, so the two can be used as a getter and
     * setter pair.
     */
    Single<FcUGreenConfig> getUGreenConfig();

    Completable clearUGreenDanMu(int type);

    Completable setTaxiInfo(FcTaxiInfo info);

    Completable setCustomAdvertising(byte[] values);

    Single<String> getDeviceSnInfo();

    Single<FcEuidInfo> getDeviceEUID();

    /**
     * Like getGameplayTimesInfo, groups its results as a list of lists.
     */
    Single<List<List<FcUsageCountInfo>>> getUsageCountInfo();

    Completable resetUsageCount();

    Completable dismissNotification();

    Completable deleteNotification(boolean deleteAll, int deleteIndex);

    Single<String> getLieShengVersion();
}

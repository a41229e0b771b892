package com.pritezo.fitcloud.sdk.apis.ability.spec

import com.pritezo.fitcloud.sdk.v2.model.special.FcBluetoothInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEarphoneInfo

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * The isSupport flags are plain booleans to check before calling. Current earphone values are read
 * as Singles, and changes arrive through the observe methods. The eq, noise reduction and low
 * delay settings each use the same Int in the getter, the setter and the observer. findEarphone
 * takes isLeft to pick a side, and findEarphoneState returns a Pair of Ints.
 */
interface FcEarphoneAbility {
    /**
     * Determine whether findEarphone is supported
     */
    val isSupportFindCase: Boolean

    /**
     * Whether device support earphone command
     */
    val isSupportEarphoneCommand: Boolean

    /**
     * Whether the earphone time format can be set
     */
    val isSupportTimeFormat: Boolean

    /**
     * Whether the earphone supports custom key
     */
    val isEarphoneSupportCustomKey: Boolean

    /**
     * Whether the earphone supports OTA
     */
    val isEarphoneSupportOTA: Boolean

    /**
     * earphone eq fun  eqCode should use this code   [setEQCode]
     */
    fun getEQCode(): Single<Int>

    /**
     * isSupportOfflineSpeech
     */
    fun isSupportOfflineSpeech(): Boolean

    /**
     * get earphone offline speech state
     */
    fun getOfflineSpeechState(): Single<Boolean>


    /**
     * get earphone bluetooth info
     */
    fun getEarphoneBluetoothInfo(): Single<FcBluetoothInfo>

    /**
     * get earphone information
     */
    fun getEarphoneInfo(): Single<FcEarphoneInfo>

    /**
     * get earphone version infomation
     */
    fun getEarphoneVersionInfo(): Single<String>

    /**
     * get find earphone state
     */
    fun getFindEarphoneState(): Single<Pair<Int, Int>>

    /**
     * get noise reduction mode
     */
    fun getNoiseReductionMode(): Single<Int>

    /**
     * This is read as a Single, like noiseReductionMode. setLowDelayMode and observeLowDelayMode
     * use the same Int.
     */
    fun getLowDelayMode(): Single<Int>

    /**
     * observe AI chat state
     */
    fun observeAIChatState(): Observable<Int>

    /**
     * set AI chat state
     */
    fun setAIChatState(state: Int): Single<Int>

    /**
     * start or stop finding the earphone
     */
    fun findEarphone(isStart: Boolean, isLeft: Boolean): Completable

    /**
     * observe change find earphone state
     */
    fun observeFindEarphoneState(): Observable<Int>

    /**
     * earphone eq fun
     * eqCode should use this code  [eqCode]
     */
    fun setEQCode(code: Int): Completable


    /**
     * observe earphone eq code，eqCode use this code  [setEQCode]
     */
    fun observeEQCode(): Observable<Int>

    /**
     * Set noise reduction mode
     */
    fun setNoiseReductionMode(code: Int): Completable

    /**
     * observe noise reduction mode
     */
    fun observeNoiseReductionMode(): Observable<Int>

    /**
     * Set low delay mode
     */
    fun setLowDelayMode(code: Int): Completable

    /**
     * observe low delay mode
     */
    fun observeLowDelayMode(): Observable<Int>

    /**
     * open or close offline speech
     */
    fun setOfflineSpeechState(isOpen: Boolean): Completable

    /**
     * observe earphone state info
     */
    fun observeEarphoneStateInfo(): Observable<FcEarphoneInfo>

}

/*
 * Declares how workout state is read through a one-shot query and a stream, with a separate
 * support check.
 */
package com.pritezo.fitcloud.sdk.apis.ability.data

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface FcSportAbility {

    fun isSupportSportState(): Boolean

    /**
     * 运动数据状态查询 <Int,Int?> 第1个参数为运动状态，第2个参数为WorkoutDetailKey
     */
    fun requestSportState(): Single<Pair<Int, Int?>>

    /**
     * 开始或结束运动数据会有返回
     */
    fun observeSportState(): Observable<Pair<Int, Int?>>

}

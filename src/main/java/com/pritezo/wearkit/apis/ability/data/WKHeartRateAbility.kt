/*
 * Defines the contract a device exposes for heart rate features. A nested Compat answers feature
 * flags, including a per-alarm-type check built from two of them. Monitor and alarm configurations
 * each have an observe, set and synchronous get method. The HRV configuration is read
 * asynchronously through a Single and has no observe method. A maximum threshold and a realtime
 * measurement stream complete the contract.
 */
package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.model.config.WKHRVConfig
import com.pritezo.wearkit.apis.model.config.WKHeartRateAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.apis.model.data.WKHeartRateAlarmType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKHeartRateAbility {

    interface Compat {
        fun isSupport(): Boolean

        fun isSupportMeasure(): Boolean

        fun isSupportMonitorConfig(): Boolean

        fun isSupportAlarmConfig(): Boolean

        fun isSupportTimePeriod(): Boolean

        fun isSupportTimeInterval(): Boolean

        fun isSupportTimeAcrossDays(): Boolean

        /**
         * This method has no default body, so every implementation must define it even if it also
         * overrides isSupportAlarmType.
         */
        @Deprecated(message = "Use isSupportAlarmType instead")
        fun isSupportMinValueConfig(): Boolean

        /**
         * 是否支持某个类型的告警配置
         *
         * - 默认: 最小值类型取决于 [isSupportMinValueConfig], 最大值类型取决于 [isSupportAlarmConfig]. 实现可重写本方法.
         */
        fun isSupportAlarmType(type: WKHeartRateAlarmType) = when (type) {
            // The when has no else branch, so adding a WKHeartRateAlarmType constant makes this
            // mapping fail to compile until it is extended.
            WKHeartRateAlarmType.RESTING_MIN,
            WKHeartRateAlarmType.EXERCISE_MIN -> isSupportMinValueConfig()
            // For example, with isSupportAlarmConfig true and isSupportMinValueConfig false,
            // EXERCISE_MAX reports supported while RESTING_MIN does not.
            WKHeartRateAlarmType.RESTING_MAX,
            WKHeartRateAlarmType.EXERCISE_MAX -> isSupportAlarmConfig()
        }

        fun isSupportHRV(): Boolean

        fun isSupportMaxThreshold(): Boolean
    }

    companion object {
        /**
         * As a const val it is inlined at each use site, so changing it only takes effect in
         * callers once they are recompiled.
         */
        const val DEFAULT_HEART_RATE_THRESHOLD = 220
    }

    fun getCompat(): Compat

    fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig>

    fun setMonitorConfig(config: WKMonitorConfig): Completable

    /**
     * 获取配置.
     */
    fun getMonitorConfig(): WKMonitorConfig

    fun observeAlarmConfig(replay: Boolean): Observable<WKHeartRateAlarmConfig>

    fun setAlarmConfig(config: WKHeartRateAlarmConfig): Completable

    /**
     * 获取配置.
     */
    fun getAlarmConfig(): WKHeartRateAlarmConfig


    fun setHRVConfig(config: WKHRVConfig): Completable

    /**
     * Unlike getMonitorConfig and getAlarmConfig, this read completes later and can fail through
     * the Single.
     */
    fun getHRVConfig(): Single<WKHRVConfig>

    fun setMaxThreshold(value: Int): Completable

    fun getMaxThreshold(): Int

    /**
     * Start realtime measurement heart rate.
     *
     * @param durationSeconds measurement duration in seconds.
     * @return value is heart rate.
     */
    fun measureRealtime(durationSeconds: Int): Observable<Int>
}

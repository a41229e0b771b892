/*
 * Defines the contract a device exposes for activity data. A nested Compat reports which activity
 * features the device supports. The activity goal configuration can be observed, set, read
 * synchronously or synced, with set returning a Completable and sync a Maybe of the resulting
 * configuration.
 */
package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.model.config.WKActivityGoalConfig
import com.pritezo.wearkit.apis.model.data.WKActivityAttribute
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

interface WKActivityAbility {

    /**
     * Only isSupport has a default body, returning true, so every implementation must still answer
     * the other three feature flags itself.
     */
    interface Compat {
        /**
         * 是否支持运动数据
         */
        fun isSupport(): Boolean = true

        /**
         * 是否支持实时运动数据变化监听
         *
         * - @see observeActivityChange
         */
        fun isSupportActivityChange(): Boolean

        /**
         * 是否支持关闭提醒
         */
        fun isSupportDisabledReminds(): Boolean

        /**
         * 支持的 WKActivity 属性
         */
        fun getActivityAttributes(): List<WKActivityAttribute>
    }

    /**
     * Callers read these flags to decide which of the methods below apply to the connected device.
     */
    fun getCompat(): Compat

    @Deprecated(message = "Use WKDeviceAbility.observeMessage instead")
    fun observeActivityChange(): Observable<WKActivityItem>

    fun observeGoalConfig(replay: Boolean): Observable<WKActivityGoalConfig>

    fun setGoalConfig(config: WKActivityGoalConfig): Completable

    /**
     * 获取当前设备的运动目标配置.
     */
    fun getGoalConfig(): WKActivityGoalConfig

    /**
     * @param config 将要设置的配置.
     *
     * @see getGoalConfig
     * @see setGoalConfig
     */
    fun syncGoalConfig(config: WKActivityGoalConfig): Maybe<WKActivityGoalConfig>
}

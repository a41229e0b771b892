/*
 * Declares direct reads of the device's configurations, each a Single that yields one protobuf
 * message of the pb package, from the unit settings to the notification settings. getAllConfigs
 * yields one _Configs message instead of a separate request per type. A caller subscribes to each
 * Single to make its request; nothing is sent until then.
 */
package com.pritezo.wearkit.prototb.apis.test

import com.pritezo.wearkit.prototb.internal.pb._BloodOxygenConfig
import com.pritezo.wearkit.prototb.internal.pb._BloodPressureConfig
import com.pritezo.wearkit.prototb.internal.pb._Configs
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.pb._DndConfig
import com.pritezo.wearkit.prototb.internal.pb._FunctionConfig
import com.pritezo.wearkit.prototb.internal.pb._GoalConfig
import com.pritezo.wearkit.prototb.internal.pb._HeartRateConfig
import com.pritezo.wearkit.prototb.internal.pb._NotificationConfig
import com.pritezo.wearkit.prototb.internal.pb._PressureConfig
import com.pritezo.wearkit.prototb.internal.pb._RaiseWakeupConfig
import com.pritezo.wearkit.prototb.internal.pb._UnitConfig
import com.pritezo.wearkit.prototb.internal.pb._WomenHealthConfig
import io.reactivex.rxjava3.core.Single

/**
 * Reads each config straight from the device, one request per call, bypassing the cached copies.
 */
interface PbConfigGetTest {
    fun getUnitConfig(): Single<_UnitConfig>
    fun getWomenHealthConfig(): Single<_WomenHealthConfig>
    fun getGoalConfig(): Single<_GoalConfig>
    fun getRaiseWakeupConfig(): Single<_RaiseWakeupConfig>
    /**
     * The same _DeviceInfo message that PbDeviceAbility wraps for its device info and ability
     * bits.
     */
    fun getDeviceInfo(): Single<_DeviceInfo>
    fun getFunctionConfig(): Single<_FunctionConfig>
    fun getDndConfig(): Single<_DndConfig>
    fun getHeartRateConfig(): Single<_HeartRateConfig>
    fun getBloodOxygenConfig(): Single<_BloodOxygenConfig>
    fun getBloodPressureConfig(): Single<_BloodPressureConfig>
    fun getPressureConfig(): Single<_PressureConfig>
    fun getNotificationConfig(): Single<_NotificationConfig>
    /**
     * One request whose answer is a single _Configs message rather than the twelve results above.
     */
    fun getAllConfigs(): Single<_Configs>
}

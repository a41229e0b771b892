// Stand-in for the glasses/watch vendor SDK's Muslim app port (com.base.sdk.port.app), not served:
// the members that its implementation in app.aiassistant.MuslimAppImpl gives.
package com.base.sdk.port.app

import com.base.sdk.entity.apps.WmAllahCollect
import com.base.sdk.entity.apps.WmMuslimCalcParam
import com.base.sdk.entity.apps.WmMuslimCalculateType
import com.base.sdk.entity.apps.WmMuslimPrayTime
import com.base.sdk.entity.apps.WmPrayReminder
import com.base.sdk.entity.apps.WmRosaryReminder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

abstract class AbAppMuslim {
    abstract val getAllAhList: Single<WmAllahCollect>
    abstract val getPrayReminder: Single<WmPrayReminder>
    abstract val getRosaryReminder: Single<WmRosaryReminder>
    abstract val observeAllahList: Observable<WmAllahCollect>
    abstract val observePrayReminder: Observable<WmPrayReminder>
    abstract val observeRosaryReminder: Observable<WmRosaryReminder>

    abstract fun getPrayTimes(wmMuslimCalcParam: WmMuslimCalcParam): List<WmMuslimPrayTime>
    abstract fun getTimeCalculateType(): Single<WmMuslimCalculateType>
    abstract fun setPrayReminder(wmPrayReminder: WmPrayReminder): Single<Boolean>
    abstract fun setRosaryReminder(wmRosaryReminder: WmRosaryReminder): Single<Boolean>
    abstract fun setTimeCalculateType(calculateType: WmMuslimCalculateType): Single<Boolean>
    abstract fun updateAllahList(allahCollect: WmAllahCollect): Single<Boolean>
}

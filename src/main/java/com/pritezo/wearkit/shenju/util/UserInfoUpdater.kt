package com.pritezo.wearkit.shenju.util

import com.base.sdk.entity.settings.WmUserInfo
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.Completable

/**
 * The user's sex, age, height and weight, kept until they are applied to the device.
 */
class UserInfoUpdater(private val rawSDK: SJUniWatch) {

    @Volatile
    private var userInfo: WmUserInfo? = null

    /** True when the info differs from the one kept. */
    @Synchronized
    fun updateUserInfo(isMale: Boolean, age: Int, heightCm: Float, weightKG: Float): Boolean {
        val info = WmUserInfo(if (isMale) 1 else 0, age, heightCm, weightKG)
        val changed = info != userInfo
        userInfo = info
        return changed
    }

    /** Sends the kept info to the device; with none kept there is nothing to send. */
    fun applyUserInfo(): Completable = Completable.defer {
        val info = userInfo ?: return@defer Completable.complete()
        rawSDK.wmSettings.settingUserInfo.set(info)
            .doOnSuccess { if (!it) throw WKOperationException() }
            .ignoreElement()
    }
}

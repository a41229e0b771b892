/*
 * Carries the user's profile, a sex code, age, height, weight and an optional birthday, and
 * exposes timestampSeconds through ITimestampSeconds, which defaults to 0.
 */
package com.pritezo.wearkit.apis.model

import com.pritezo.wearkit.base.model.data.ITimestampSeconds
import java.util.Date

/**
 *  The user's basic information
 *
 *  @param sex  [Sex]
 *  @param timestampSeconds optional, defaults to 0
 */
public data class WKUserInfo(
    val sex: Int,
    val age: Int,
    val height: Float,
    val weight: Float,
    val birthday: Date?,
    override val timestampSeconds: Long = 0,
) : ITimestampSeconds {

    /**
     * SOURCE retention drops Sex when compiling, so it only marks the Int codes 0, 1 and 2 that
     * sex should hold.
     */
    @Retention(AnnotationRetention.SOURCE)
    public annotation class Sex {
        public companion object {
            public const val FEMALE: Int = 0
            public const val MALE: Int = 1
            public const val UNKNOWN: Int = 2
        }
    }

}

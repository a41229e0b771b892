/*
 * Records one game session's type, duration, score and level, with a timestampSeconds from
 * ITimestampSeconds that has no default.
 */
package com.pritezo.wearkit.apis.model.b2b

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

public data class HsdGameRecord(
    override val timestampSeconds: Long,
    val gameType: Int,
    val duration: Int,
    val score: Int,
    val level: Int,
) : ITimestampSeconds {

}

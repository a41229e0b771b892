/*
 * RxJava mapping function that turns a list of SDK game records into HsdGameRecord entries one for
 * one, keeping order, dividing each timestamp by 1000 and copying type, duration, score and level
 * unchanged.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.wearkit.apis.model.b2b.HsdGameRecord

object GameRecordMapper :
    io.reactivex.rxjava3.functions.Function<List<FcGameData>, List<HsdGameRecord>> {
    override fun apply(records: List<FcGameData>): List<HsdGameRecord> {
        return records.toGameRecords()
    }

    private fun List<FcGameData>.toGameRecords(): List<HsdGameRecord> {
        return map {
            HsdGameRecord(
                it.timestamp / 1000,
                it.type,
                it.duration,
                it.score,
                it.level
            )
        }
    }

}

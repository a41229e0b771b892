/*
 * Rx function that converts a device file list into WKFileInfo objects, one at a time, through
 * FileTransferMapper.toWkFileInfo.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import io.reactivex.rxjava3.functions.Function

internal object FileInfoListMapper : Function<List<FcFileInfo>, List<WKFileInfo>> {
    override fun apply(it: List<FcFileInfo>): List<WKFileInfo> {
        return toFileInfoList(it)
    }

    private fun toFileInfoList(list: List<FcFileInfo>): List<WKFileInfo> {
        // Presized to the input length. The result keeps the input order, has one entry per input
        // item, and is empty for an empty input.
        return ArrayList<WKFileInfo>(list.size).apply {
            for (fcFile in list) {
                add(FileTransferMapper.toWkFileInfo(fcFile))
            }
        }
    }
}

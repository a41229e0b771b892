/*
 * Forwards an optional-filtered, paged memory query to NetHelper and relays its callbacks.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.helpers.NetHelper

suspend fun fetchMemoryRequest(
    source: MemorySource?,
    type: MemoryType?,
    pageNum: Int?,
    pageSize: Int?,
    onSuccess: (List<MemoryData>) -> Unit,
    onError: (String, Int) -> Unit,
) {
    // pageNum becomes pageIndex unchanged, and a null result list reaches onSuccess as an empty
    // list, so callers never see null.
    NetHelper.get().fetchMemories(
        source = source,
        type = type,
        pageIndex = pageNum,
        pageSize = pageSize,
        onSuccess = { onSuccess(it.orEmpty()) },
        onFailure = onError,
    )
}

/*
 * Parses song-search result Bundles into Data.Song lists for onResult. A nonzero code or any
 * throwable while parsing yields an empty list, the latter also logged through helper.logBind;
 * getSongs does the JSON conversion.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.os.Bundle
import com.blankj.utilcode.util.GsonUtils
import com.tencent.qqmusic.third.api.contract.Data

internal class SearchSongResultCallback(
    private val onResult: (List<Data.Song>) -> Unit,
    private val helper: QmusicHelper
) : (Bundle) -> Unit {
    // 解析搜索结果；失败或解析出错时回传空列表。
    override fun invoke(result: Bundle) {
        val code = result.getInt("code")
        if (code != 0) {
            onResult(emptyList())
            return
        }
        // Any throwable, including one raised inside getSongs, is caught, so onResult is still
        // called exactly once.
        val songs = try {
            val dataString = result.getString("data")
            getSongs(dataString)
        } catch (throwable: Throwable) {
            helper.logBind("search result parse failed: ${throwable.message}", true)
            emptyList()
        }
        onResult(songs)
    }
}

// 先解析成通用列表，再逐项转换为 Data.Song。
private fun getSongs(dataString: String?) : List<Data.Song> {
    // A null data string is parsed as empty text, and a null result from fromJson falls back to an
    // empty list.
    val resultJson = GsonUtils.fromJson(dataString.orEmpty(), List::class.java) ?: emptyList<Any>()
    // After the untyped first parse each element is a generic Gson map, so it is re-serialized and
    // parsed again as Data.Song.
    val songs = resultJson.map {
        val s = GsonUtils.toJson(it)
        GsonUtils.fromJson(s, Data.Song::class.java)
    }
    return songs
}

package com.daltenix.ctc.interfaces

import org.json.JSONObject

/** The pairs are (prompt, picture address). */
interface IChatPictureCallback {
    fun onSuccess(data: List<Pair<String, String>>)

    fun onFail(code: Int, error: String)

    /** A finished generation as JSON, {"data":[{"revised_prompt":...,"url":...}]}, handed on as pairs. */
    fun onSuccess(data: String) {
        val list = JSONObject(data).getJSONArray("data")
        onSuccess((0 until list.length()).map { list.getJSONObject(it).let { p -> p.optString("revised_prompt") to p.optString("url") } })
    }
}

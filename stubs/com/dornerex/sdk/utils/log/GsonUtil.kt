// Stand-in for the glasses/watch vendor SDK's JSON helper (com.dornerex.sdk.utils.log), not served:
// hands on to Gson.
package com.dornerex.sdk.utils.log

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}

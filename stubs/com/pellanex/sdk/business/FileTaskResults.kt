// Stand-in for the vendor SDK's parsing of a file task query answer ({"code", "msg", "data"}).
package com.pellanex.sdk.business

import com.pellanex.sdk.core.model.FileTaskResult
import org.json.JSONObject

/** Null when the answer has no code. */
internal fun JSONObject.toFileTaskResult(): FileTaskResult? {
    if (!has("code")) return null
    return FileTaskResult(optInt("code"), optString("msg"), optJSONObject("data"))
}

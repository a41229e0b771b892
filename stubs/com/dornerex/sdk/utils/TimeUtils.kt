// Stand-in for the glasses/watch vendor SDK's time text helper (com.dornerex.sdk.utils), not served.
package com.dornerex.sdk.utils

import java.text.SimpleDateFormat
import java.util.Locale

object TimeUtils {
    /** [millis] in the phone's zone, as [pattern] lays it out. */
    @JvmStatic
    fun millis2String(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(millis)
}

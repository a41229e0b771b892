// Stand-in for the glasses/watch vendor SDK's logger (com.dornerex.sdk.utils.log), not served:
// hands on to android.util.Log while enabled.
package com.dornerex.sdk.utils.log

import android.util.Log

class WmLog {
    @Volatile
    var enabled = false

    fun logD(tag: String, message: String) { if (enabled) Log.d(tag, message) }
    fun logI(tag: String, message: String) { if (enabled) Log.i(tag, message) }
    fun logW(tag: String, message: String) { if (enabled) Log.w(tag, message) }
    fun logE(tag: String, message: String) { if (enabled) Log.e(tag, message) }
}

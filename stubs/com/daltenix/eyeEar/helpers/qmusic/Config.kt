// Stand-in for the QQ Music OpenAPI demo's Config (part of the vendor SDK that can't be had): the
// platform name the app binds under.
package com.daltenix.eyeEar.helpers.qmusic

object Config {
    const val BIND_PLATFORM = "android"
}

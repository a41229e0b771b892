// Stand-in for the glasses/watch vendor SDK's language entity (com.base.sdk.entity.apps), not
// served: a language the device offers, by its BCP 47 tag, and whether it is the device's own.
package com.base.sdk.entity.apps

data class WmLanguage(val bcp: String, val name: String, val curr_lang: Boolean)

/** How many photos, videos, recordings and songs the glasses hold. */
data class WmMediaCountInfo(val photo_num: Int, val video_num: Int, val record_num: Int, val music_num: Int)

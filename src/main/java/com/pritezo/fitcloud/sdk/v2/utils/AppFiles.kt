package com.pritezo.fitcloud.sdk.v2.utils

import android.content.Context
import java.io.File

/** The SDK's own folders under the app's files folder (made when missing). */
object AppFiles {

    /** Where generated dials are kept. */
    fun dirDial(context: Context): String = dir(context, "dial")

    /** Where the SDK's logs and recordings are kept. */
    fun dirLog(context: Context): String = dir(context, "log")

    private fun dir(context: Context, name: String): String {
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        val dir = File(base, "fitcloud/$name")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.absolutePath
    }
}

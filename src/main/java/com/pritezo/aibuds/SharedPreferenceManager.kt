package com.pritezo.aibuds

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences that the Flutter side writes (its shared_preferences store, keys prefixed with
 * "flutter."), read by the native side.
 */
object SharedPreferenceManager {
    private const val FLUTTER_PREFERENCES = "FlutterSharedPreferences"

    private var preferences: SharedPreferences? = null

    fun init(context: Context) {
        preferences = context.applicationContext.getSharedPreferences(FLUTTER_PREFERENCES, Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = preferences?.all?.get(key)?.toString()

    fun getBoolean(key: String, default: Boolean): Boolean = preferences?.all?.get(key) as? Boolean ?: default
}

package com.pritezo.wearkit.shenju.util

import android.app.Application
import android.content.Context
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import java.util.UUID

/**
 * What the kit keeps per device address: the token of its bind and the app's function config.
 */
class ConnectionStorage(application: Application) {

    private val preferences = application.getSharedPreferences("wk_shenju_connection", Context.MODE_PRIVATE)

    /** A bind makes a new token for the address. */
    fun bindToken(address: String): String {
        val token = UUID.randomUUID().toString()
        preferences.edit().putString(TOKEN + address, token).apply()
        return token
    }

    /** A login goes on with the token of the address's bind, if it had one. */
    fun loginToken(address: String): String? = preferences.getString(TOKEN + address, null)

    fun getFunctionConfig(address: String): WKFunctionConfig =
        WKFunctionConfig(preferences.getInt(FUNCTION + address, 0))

    fun putFunctionConfig(address: String, config: WKFunctionConfig) {
        preferences.edit().putInt(FUNCTION + address, config.__getValue()).apply()
    }

    private companion object {
        const val TOKEN = "token_"
        const val FUNCTION = "function_"
    }
}

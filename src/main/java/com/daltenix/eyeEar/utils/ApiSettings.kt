package com.daltenix.eyeEar.utils

/** The speech service a usage report names: the Microsoft service that the device record's keys open. */
sealed class ApiSettings(val name: String) {
    object Default : ApiSettings("microsoft")

    object ApiKeyProvider : ApiSettings(Default.name) {
        fun getApiKey(): String = name
    }
}

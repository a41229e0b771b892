package com.daltenix.tts

import com.daltenix.ctc.base.KeyResult

/** Holds the device record of the current init; getConfig() reads it. */
class AppContainer private constructor() {

    @Volatile
    private var keyResult = KeyResult()

    fun getConfig(): KeyResult = keyResult

    fun getCachedKeyResult(): KeyResult = keyResult

    fun setKeyResult(keyResult: KeyResult) {
        this.keyResult = keyResult
    }

    /** True while the backend is a development server (the daltenix.devServer system property). */
    fun isDevServer(): Boolean = System.getProperty("daltenix.devServer") == "true"

    companion object {
        private val singleton by lazy { AppContainer() }

        fun getInstance(): AppContainer = singleton

        /** The store that overseasInit writes through. */
        val configStore: Companion get() = this

        fun getContainer(): AppContainer = singleton
    }
}

typealias CtcManager = AppContainer

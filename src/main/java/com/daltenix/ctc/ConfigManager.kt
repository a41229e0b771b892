package com.daltenix.ctc

import com.daltenix.tts.AppContainer

/** The ctc name of the SDK's configuration store. */
typealias ConfigManager = AppContainer

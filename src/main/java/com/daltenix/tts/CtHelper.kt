package com.daltenix.tts

/** The SDK's entry point; the class is AnalysisReporter. */
typealias CtHelper = AnalysisReporter

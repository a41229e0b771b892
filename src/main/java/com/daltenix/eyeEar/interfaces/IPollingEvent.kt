package com.daltenix.eyeEar.interfaces

/** Told when a polled transcription task is done: the JSON of its transcription and summary. */
interface IPollingEvent {
    fun onEvent(result: String)
}

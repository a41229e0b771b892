package com.daltenix.tts

interface AsrEngine {
    /** Streamed recognition: results as JSON with a final flag, then onStopped or onError. */
    interface AsrStreamEngine {
        fun start(onResult: (String, Boolean) -> Unit, onStopped: () -> Unit, onError: (String) -> Unit)

        fun write(bytes: ByteArray)

        fun finishInput()

        fun close()
    }
}

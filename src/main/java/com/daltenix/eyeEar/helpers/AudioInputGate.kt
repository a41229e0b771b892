/*
 * Guards an audio push writer and two shutdown actions behind one lock. Writes are refused once
 * input is closed or the recognizer is stopped, and each shutdown action runs at most once,
 * whichever of requestClose, requestStop or finishAll comes first.
 */
package com.daltenix.eyeEar.helpers

class AudioInputGate(
    val writer: SpeechTranslationHelper.PushAudioWriter,
    private val closeInput: () -> Unit,
    private val stopRecognizer: () -> Unit,
) {
    private val lock = Any()
    private var inputClosed = false
    private var recognizerStopped = false
    private var bytesWritten = 0L

    fun write(bytes: ByteArray): Boolean = synchronized(lock) {
        // Empty buffers are refused and never counted in bytesWritten.
        if (inputClosed || recognizerStopped || bytes.isEmpty()) {
            return false
        }
        writer(bytes)
        bytesWritten += bytes.size
        return true
    }

    fun requestClose(): Boolean = synchronized(lock) {
        if (inputClosed || recognizerStopped) {
            return false
        }
        inputClosed = true
        closeInput()
        return true
    }

    /**
     * The flag is set under the lock, so a second caller returns false. stopRecognizer then runs
     * outside the lock, so a slow stop does not hold up writers.
     */
    fun requestStop(): Boolean {
        val shouldStop = synchronized(lock) {
            if (recognizerStopped) {
                false
            } else {
                recognizerStopped = true
                true
            }
        }
        if (shouldStop) {
            stopRecognizer()
        }
        return shouldStop
    }

    fun finishAll(): Boolean = synchronized(lock) {
        val alreadyClosed = inputClosed
        val alreadyStopped = recognizerStopped
        inputClosed = true
        recognizerStopped = true
        if (!alreadyClosed) {
            closeInput()
        }
        if (!alreadyStopped) {
            stopRecognizer()
        }
        // True when this call ran at least one of the two actions.
        !alreadyClosed || !alreadyStopped
    }

    fun getBytesWritten(): Long = synchronized(lock) {
        bytesWritten
    }
}

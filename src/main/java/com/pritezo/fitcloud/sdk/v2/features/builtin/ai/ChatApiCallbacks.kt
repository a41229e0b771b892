package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

/** The state of the translation's speech, as the watch reports it (0..3). */
enum class AppLogger2 {
    STOP, START, PAUSE, CONTINUE
}

/**
 * The AI service's start-up answer: [oversea] 0 means the domestic service. Hands the mode to
 * [domesticVersion] and reports success to [doIt].
 */
internal class InitSuccessCallback(
    private val errorCodeCallback: (Int) -> Unit,
    private val doIt: (Boolean) -> Unit,
    private val domesticVersion: (Boolean) -> Unit,
) : (Int) -> Unit {
    override fun invoke(oversea: Int) {
        ChatApiHelper.domesticMode = oversea == 0
        domesticVersion(ChatApiHelper.domesticMode)
        doIt(true)
    }
}

/**
 * The AI service could not start: the reason's number (or -1 when the reason is not a number)
 * goes to [errorCodeCallback], failure to [doIt].
 */
internal class InitErrorCallback(
    private val errorCodeCallback: (Int) -> Unit,
    private val doIt: (Boolean) -> Unit,
    @Suppress("unused") private val domesticVersion: (Boolean) -> Unit,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        errorCodeCallback(reason.trim().toIntOrNull() ?: -1)
        doIt(false)
    }
}

/**
 * Hands the address of a translation's speech to [ttsExecute], unless the watch stopped or paused
 * the playing meanwhile.
 */
internal class TranslatePlayCallback(private val ttsExecute: (String) -> Unit) : (String) -> Unit {
    override fun invoke(url: String) {
        val state = ChatApiHelper.playState
        if (state == AppLogger2.START || state == AppLogger2.CONTINUE) {
            ttsExecute(url)
        }
    }
}

/*
 * Checks the gates and timers the chat jobs rest on, one at a time: AiChatTurnGate's action for
 * each event, the answer watchdog that applyGate drives on the main looper, AiChatIntentEndTimer's
 * scheduling results, AiRecordStartGate's single answer, AiKit's energy-gate settings and
 * InterruptedWavRecovery. Timers run on Robolectric's paused main looper, where idleFor moves the
 * clock exactly, so a 10 s limit can be checked to the millisecond. The remaining tests start an
 * AiRig and check that the channel refuses busy, kitless and malformed calls with the expected
 * error codes, releasing the rig in finally.
 */
package com.pritezo.aibuds.starburst

import android.Manifest
import android.os.Handler
import android.os.Looper
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.SingleRoundAnswerTimeoutRunnable
import com.pritezo.aibuds.ai.AiChatIntentEndTimer
import com.pritezo.aibuds.ai.AiChatTurnGate
import com.pritezo.aibuds.ai.AiChatTurnGate.Action
import com.pritezo.aibuds.ai.AiRecordStartGate
import com.pritezo.aibuds.applyGate
import com.pritezo.aibuds.files.InterruptedWavRecovery
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.tone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import kotlin.jvm.internal.Ref

/** The rules that the StarBurstChannel jobs rest on, and the mistakes the channel refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstRulesTest {

    @Test
    fun turnGateMutesAfterTheQuestionAndEndsOrReleasesTheTurn() {
        // Single round without barge-in: the question's end mutes and arms the answer timeout; a
        // second end while muted does nothing.
        val single = AiChatTurnGate(continuousChat = false, interruptAllowed = false)
        assertEquals(Action.MUTE_WITH_TIMEOUT, single.onAsrFinal())
        assertTrue(single.muted)
        assertEquals(Action.NONE, single.onAsrFinal())
        // The first answer chunk cancels the timeout; the turn finishes only when TTS completes
        // with no photo understanding in flight.
        assertEquals(Action.CANCEL_TIMEOUT, single.onAnswerChunk())
        assertEquals(Action.NONE, single.onTtsPlayComplete(photoUnderstandInFlight = true))
        assertEquals(Action.FINISH, single.onTtsPlayComplete(photoUnderstandInFlight = false))

        val continuous = AiChatTurnGate(continuousChat = true, interruptAllowed = false)
        // In continuous chat an answer chunk rearms the timeout instead of cancelling it.
        assertEquals(Action.REARM_TIMEOUT, continuous.onAnswerChunk())
        // The answer began before the question's end: muted, but no new timeout.
        assertEquals(Action.MUTE, continuous.onAsrFinal())
        // A timeout while a photo is being understood waits for it rather than ending the turn.
        assertEquals(Action.WAIT_PHOTO, continuous.onAnswerTimeout(photoUnderstandInFlight = true))
        // In continuous chat TTS completion unmutes instead of finishing, so the next question's
        // end mutes and arms the timeout again.
        assertEquals(Action.UNMUTE, continuous.onTtsPlayComplete(photoUnderstandInFlight = false))
        assertFalse(continuous.muted)
        assertEquals(Action.MUTE_WITH_TIMEOUT, continuous.onAsrFinal())

        // Barge-in allowed: the user's voice is never muted.
        val bargeIn = AiChatTurnGate(continuousChat = true, interruptAllowed = true)
        // With interrupts allowed, the question's end gives NONE and the gate stays unmuted.
        assertEquals(Action.NONE, bargeIn.onAsrFinal())
        assertFalse(bargeIn.muted)
    }

    @Test
    fun answerWatchdogEndsASilentRoundAfterTenSecondsUnlessAnAnswerCameOrAPhotoIsAwaited() {
        val handler = Handler(Looper.getMainLooper())
        // The looper's shadow lets the test move the main-looper clock by exact amounts.
        val looper = shadowOf(Looper.getMainLooper())
        var finished = 0
        val gate = AiChatTurnGate(continuousChat = false, interruptAllowed = false)
        // The BooleanRef lets the test flip the photo-awaited flag that the watchdog reads each
        // time it fires.
        val photo = Ref.BooleanRef()
        val watchdog = SingleRoundAnswerTimeoutRunnable(gate, photo, "t", handler) { finished++ }
        // Actions go through applyGate, which counts finishes in the same counter as the watchdog.
        fun apply(action: Action) = applyGate("t", handler, { finished++ }, action, "test", watchdog)

        apply(gate.onAsrFinal())
        // 9999 ms after MUTE_WITH_TIMEOUT nothing has fired; one more millisecond reaches 10 s and
        // finishes the round once.
        looper.idleFor(Duration.ofMillis(9_999))
        assertEquals(0, finished)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, finished)

        // An answer chunk disarms it.
        apply(AiChatTurnGate(false, false).onAsrFinal())
        // A fresh gate supplied MUTE_WITH_TIMEOUT because gate is already muted and would answer
        // NONE; gate's answer chunk then cancels the armed watchdog, so 30 s pass with no finish.
        apply(gate.onAnswerChunk())
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(1, finished)

        // While a photo is awaited the watchdog waits another ten seconds each time it fires.
        photo.element = true
        // Armed with the flag set, the watchdog rearms at 10 s and 20 s, so after 25 s there is
        // still one finish; with the flag cleared, the firing at 30 s finishes.
        apply(Action.MUTE_WITH_TIMEOUT)
        looper.idleFor(Duration.ofSeconds(25))
        assertEquals(1, finished)
        photo.element = false
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(2, finished)
    }

    @Test
    fun intentEndTimerEndsAStarBurstCallOnlyAfterAnIntentThatAllowsIt() {
        // The first lambda posts work: the test records each delay and action, and the canceller
        // it returns logs "cancel" with that delay.
        val posted = ArrayList<Pair<Long, () -> Unit>>()
        val told = ArrayList<String>()
        val timer = AiChatIntentEndTimer("s1", { delay, action -> posted += delay to action; { told += "cancel $delay" } },
            { told += "grace" }, { told += "end" })
        // Scheduling before any intent for r1 is stale; the first intent for r1 is accepted and a
        // repeat is refused.
        assertEquals("stale", timer.schedule("s1", "r1", 0, true))
        assertTrue(timer.onIntent("r1", "music.play"))
        assertFalse(timer.onIntent("r1", "music.play"))
        // Another session id is stale even for a known request.
        assertEquals("stale", timer.schedule("other", "r1", 0, true))
        assertEquals("inactive", timer.schedule("s1", "r1", 300, true))
        assertEquals("scheduled", timer.schedule("s1", "r1", 5000, true))
        assertEquals("duplicate", timer.schedule("s1", "r1", 5000, true))
        // One scheduled end posts two actions, at 5000 ms and at 15000 ms.
        assertEquals(listOf(5000L, 15_000L), posted.map { it.first })
        // Running both gives the grace callback, both cancels, then the end; afterwards the
        // request is inactive.
        posted.forEach { it.second() }
        assertEquals(listOf("grace", "cancel 5000", "cancel 15000", "end"), told)
        assertEquals("inactive", timer.schedule("s1", "r1", 0, true))

        // A photo question ends the call only when the device failed; the user speaking again cancels the end.
        val photo = AiChatIntentEndTimer("s2", { delay, action -> posted += delay to action; { told += "cancel $delay" } }, {}, { told += "end2" })
        // The padded intent name still marks p1 as a photo request.
        photo.onIntent("p1", " photo.understand ")
        assertTrue(photo.isPhotoRequest("p1"))
        // For the photo request, a successful device result stays inactive, while a failure
        // schedules the end.
        assertEquals("inactive", photo.schedule("s2", "p1", 0, true))
        assertEquals("scheduled", photo.schedule("s2", "p1", 0, false))
        // User text cancels the pending end: the 10000 ms canceller runs, and the posted action,
        // run afterwards, no longer ends the call.
        photo.onUserText(1, "wait")
        assertTrue(told.contains("cancel 10000"))
        posted.last().second()
        assertFalse(told.contains("end2"))
    }

    @Test
    fun recordStartGateAnswersOnceAndARecordingWithoutTheMicrophoneIsRefused() {
        val outcomes = ArrayList<Result<Unit>>()
        // Only the first event reaches the callback, so the later failure and the second start are
        // ignored.
        val gate = AiRecordStartGate { outcomes += it }
        assertTrue(gate.isPending)
        gate.onStreamStarted()
        gate.onTerminated(IllegalStateException("late"))
        gate.onStreamStarted()
        assertEquals(listOf(true), outcomes.map { it.isSuccess })
        assertFalse(gate.isPending)

        // Through the start: the phone's microphone is not granted, so the gate answers false.
        val rig = AiRig()
        try {
            val dart = rig.start()
            rig.setProject()
            // The permission is denied after setup, so starting the recording answers false rather
            // than an error code.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
            val start = dart.call("setAIRecord", mapOf("state" to 1))
            assertTrue(dart.await { start.answered })
            assertEquals(false, start.value)
        } finally {
            rig.release()
        }
    }

    @Test
    fun aChatWaitsWhileARecordingHoldsTheMicrophone() {
        val rig = AiRig()
        try {
            val dart = rig.start()
            rig.setProject()
            // The audio is given to the microphone before the recording starts, so the recording
            // holds the microphone when the chat is tried.
            rig.speak(tone(200))
            val record = dart.call("setAIRecord", mapOf("state" to 1))
            rig.startServices()
            assertTrue(dart.await { record.answered })
            val chat = dart.call("startMultiAIChat", mapOf("startupId" to "busy"))
            // While the recording runs, a chat start is refused with AI_BUSY and this message.
            assertEquals("AI_BUSY", chat.errorCode)
            assertEquals("AI record is running", chat.errorMessage)
        } finally {
            rig.release()
        }
    }

    @Test
    fun energyGateTakesAnyNumberAndRefusesMissingArguments() {
        // No rig or kit is needed: the call's effect shows in AiKit's static fields.
        val dart = Dart.start()
        assertTrue(dart.call("setAiChatEnergyGate", mapOf("enabled" to true, "openDbfs" to -40)).answered)
        assertTrue(AiKit.CHAT_ENERGY_GATE_ENABLED)
        assertEquals(-40f, AiKit.CHAT_ENERGY_GATE_OPEN_DBFS)
        // A fractional level is kept as a float: -35.5 becomes -35.5f.
        dart.call("setAiChatEnergyGate", mapOf("enabled" to false, "openDbfs" to -35.5))
        assertFalse(AiKit.CHAT_ENERGY_GATE_ENABLED)
        assertEquals(-35.5f, AiKit.CHAT_ENERGY_GATE_OPEN_DBFS)
        // A missing enabled or a non-number openDbfs is refused, and the level stays at -35.5.
        assertEquals("INVALID_ARGUMENT", dart.call("setAiChatEnergyGate", mapOf("openDbfs" to -20)).errorCode)
        assertEquals("INVALID_ARGUMENT", dart.call("setAiChatEnergyGate", mapOf("enabled" to true, "openDbfs" to "loud")).errorCode)
        assertEquals(-35.5f, AiKit.CHAT_ENERGY_GATE_OPEN_DBFS)
        // These fields are static and outlive the test, so the level is set to -50 before the test
        // ends.
        AiKit.CHAT_ENERGY_GATE_OPEN_DBFS = -50f
    }

    /** The record file list's repair through the start: StarBurstWavRecoveryTest. */
    @Test
    fun wavRecoveryKnowsAStartupFileUnderAnotherSpellingAndRepairsItOnce() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val interrupted = File(dir, "1_100.wav").apply { writeBytes(interruptedWav(1001)) }
        val recovery = InterruptedWavRecovery(listOf(interrupted))
        // The ./ spelling names the same file, so it is repaired; repairing it again through the
        // plain path returns false.
        assertTrue(recovery.repair(File(dir, "./1_100.wav")))
        assertFalse(recovery.repair(interrupted))
    }

    @Test
    fun harmlessMistakesAreRefused() {
        val rig = AiRig()
        val dart = rig.launch()
        // No device: no AI kit yet.
        assertEquals("AIKIT_UNAVAILABLE", dart.call("startMultiAIChat").errorCode)
        // With no kit, setAIRecord answers false; blank text and an intent end are refused, and an
        // intent reply answers false.
        assertEquals(false, dart.call("setAIRecord", mapOf("state" to 1)).value)
        assertEquals("INVALID_ARGUMENTS", dart.call("sendAIChatText", mapOf("text" to "   ")).errorCode)
        assertEquals("INVALID_ARGUMENTS", dart.call("scheduleAIChatIntentEnd",
            mapOf("sessionId" to "s", "requestId" to "r", "ttsGraceMs" to 300, "isSuccess" to true)).errorCode)
        assertEquals(false, dart.call("playAIChatIntentReply", mapOf("requestId" to "r", "text" to "ok")).value)

        try {
            // With the pritezo kit and a project, empty TTS text, a missing targetLan and an empty
            // file path each give INVALID_ARGUMENT, the singular code, where the kitless refusals
            // above use INVALID_ARGUMENTS.
            rig.connect("pritezo")
            rig.setProject()
            assertEquals("INVALID_ARGUMENT", dart.call("createTTS", mapOf("text" to "")).errorCode)
            assertEquals("INVALID_ARGUMENT", dart.call("translateByText", mapOf("text" to "hi", "fromLan" to "en-US")).errorCode)
            assertEquals("INVALID_ARGUMENT", dart.call("startFileAsr", mapOf("filePath" to "")).errorCode)
        } finally {
            rig.release()
        }
    }
}

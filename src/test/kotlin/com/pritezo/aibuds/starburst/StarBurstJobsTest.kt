/*
 * Drives each job end to end under Robolectric. A test calls a method through rig.dart, collects
 * the events its listeners receive and awaits the ones it expects. rig.start() sets everything up
 * before each test, and rig.release() tears it down after. Most tests call rig.setProject() first.
 * Jobs that run as a service are begun by the method call and then rig.startServices(), and their
 * answers are checked against what the cloud derives from the audio, such as "speech of 400 ms"
 * for a 400 ms tone. RealPaceAudioTrack slows AudioTrack writes to the track's playback rate for
 * the test whose two answers must overlap.
 */
package com.pritezo.aibuds.starburst

import com.daltenix.eyeEar.config.AppConfig
import com.pellanex.sdk.utils.StarburstConfig
import com.pritezo.aibuds.MyApplication
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import com.pritezo.aibuds.earphone.AIService
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.speech
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.tone
import android.media.AudioTrack
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File

/**
 * The jobs of StarBurstChannel, each reached as Flutter reaches it: a method call on the native
 * channel, its events on the event channels. The AI kit is the one the connected watch and the
 * server's provider select (Pritezo), against its cloud on loopback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstJobsTest {
    private val rig = AiRig()

    @Before
    fun setUp() {
        rig.start()
    }

    @After
    fun tearDown() = rig.release()

    /**
     * Every event on these channels is a JSON string; an event of any other type makes the cast
     * throw.
     */
    private fun json(events: List<Any?>) = events.map { JSONObject(it as String) }

    @Test
    fun providerAndProjectAreSetAndTheKitAuthorized() {
        val dart = rig.dart
        val auth = dart.listen("authResult")
        val provider = dart.listen("aiProviderState")
        // At start the kit type is 2, and exactly one provider-state event, 1, has been sent.
        assertEquals(2, dart.call("getAiKitType").value)
        assertEquals(listOf(1), provider)

        val reply = rig.setProject()
        assertTrue(reply.answered)
        assertNull(reply.errorCode)
        // The authResult event and the getAuthResult getter report the same value, 3, once the
        // project is set.
        assertEquals(3, auth.last())
        assertEquals(3, dart.call("getAuthResult").value)
        // The server names another provider: the kit is chosen anew.
        assertEquals(true, dart.call("updateAIProvider", mapOf("provider" to "starburst", "macAddress" to rig.watch.address)).value)
        // The kit type is polled, because it need not have changed by the time updateAIProvider
        // answers.
        assertTrue(dart.await { dart.call("getAiKitType").value == 0 })
        assertEquals(true, dart.call("updateAIDialSupported", mapOf("supported" to false)).value)
        // Turning dial support off in Dart shows up as the kit manager refusing dial sessions from
        // the device.
        assertEquals(false, MyApplication.aiKitManager.acceptsDeviceDialSession)
    }

    @Test
    fun debugEnvironmentsLanguagesAndAgent() {
        val dart = rig.dart
        assertNull(dart.call("setConfig", mapOf("ppe" to "1", "env" to "ppe_a")).errorCode)
        // The two setConfig arguments land in StarburstConfig.debugConfig under header-style keys.
        assertEquals(hashMapOf("x-use-ppe" to "1", "x-tt-env" to "ppe_a"), StarburstConfig.debugConfig)
        // Cleared at once, because the value is held on StarburstConfig itself rather than on
        // anything this test created.
        StarburstConfig.debugConfig = null
        assertNull(dart.call("setEyeEarTestEnvironment", mapOf("isTestEnvironment" to true)).errorCode)
        assertTrue(AppConfig.get().isLogEnabled)
        dart.call("setEyeEarTestEnvironment", mapOf("isTestEnvironment" to false))
        // This call's error code is INVALID_ARGUMENT, while setAIChatLocation below uses
        // INVALID_ARGUMENTS, so each is matched exactly as written.
        assertEquals("INVALID_ARGUMENT", dart.call("setEyeEarTestEnvironment").errorCode)
        assertTrue((dart.call("getEyeEarAIChatLanguageCodes").value as List<*>).containsAll(listOf("zh-CN", "en-US")))
        // setAgent is only checked for being answered, whatever its value.
        assertTrue(dart.call("setAgent").answered)
        // A voice without its id is answered false.
        assertEquals(false, dart.call("setAgentVoice", mapOf("agentId" to "a1")).value)
    }

    @Test
    fun aiServiceComesToTheForeground() {
        val dart = rig.dart
        // The service is not running until startAIService is called, so the later true comes from
        // that call.
        assertEquals(false, dart.call("aiServiceIsRunning").value)
        val reply = dart.call("startAIService")
        rig.startServices()
        // The start reply is read only after rig.startServices() has run.
        assertTrue(reply.answered)
        assertNull(reply.errorCode)
        assertEquals(true, dart.call("aiServiceIsRunning").value)
        assertTrue(AIService.isRunning())
    }

    @Test
    fun textTranslationPlainAndSplit() {
        val dart = rig.dart
        rig.setProject()
        val plain = dart.listen("aiTranslate")
        val split = dart.listen("translateSplit")
        // The plain translation takes targetLan and reports on aiTranslate with isFinish and
        // translateResult, while the split form below takes toLan and reports on translateSplit
        // with isComplete and summary.
        assertNull(dart.call("translateByText", mapOf("text" to "good morning", "fromLan" to "en-US", "targetLan" to "zh-CN")).errorCode)
        assertTrue(dart.await { json(plain).any { it.getBoolean("isFinish") } })
        // The cloud's translation is the source text prefixed with the target language in
        // brackets.
        assertEquals("[zh-CN] good morning", json(plain).last().getString("translateResult"))

        assertNull(dart.call("translateBytextWithSplit", mapOf("text" to "good night", "fromLan" to "en-US", "toLan" to "zh-CN")).errorCode)
        assertTrue(dart.await { json(split).any { it.getBoolean("isComplete") } })
        assertEquals("[zh-CN] good night", json(split).last().getString("summary"))
    }

    @Test
    fun summaryOfAText() {
        val dart = rig.dart
        rig.setProject()
        val summary = dart.listen("summary")
        assertNull(dart.call("summary", mapOf("text" to "We met at nine. We agreed on the plan.", "fromLan" to "en-US")).errorCode)
        assertTrue(dart.await { json(summary).any { it.getBoolean("isComplete") } })
        // The summary counts the words of the whole text and quotes its first sentence: "We met at
        // nine. We agreed on the plan." has 9 words.
        assertEquals("9 words: We met at nine.", json(summary).last().getString("summary"))
    }

    @Test
    fun textToSpeech() {
        val dart = rig.dart
        rig.setProject()
        val results = dart.listen("createTTSResult")
        assertNull(dart.call("createTTS", mapOf("text" to "hello there", "lang" to "en-US")).errorCode)
        assertTrue(dart.await { results.isNotEmpty() })
        // Only the first piece is checked for its "success" message.
        val result = JSONObject(results.first() as String)
        assertEquals("success", result.getString("msg"))
        // The speech arrives in pieces: all of them together are the whole of it.
        fun spoken() = results.sumOf { Base64.decode(JSONObject(it as String).getJSONObject("resp").getString("data"), Base64.DEFAULT).size }
        // Polled, because pieces may still be arriving after the first one; the decoded sizes of
        // all pieces must add up to the whole speech.
        assertTrue(dart.await { spoken() == speech("hello there").size })
    }

    @Test
    fun fileTranscriptionOfALocalFile() {
        val dart = rig.dart
        rig.setProject()
        val recognized = dart.listen("recordRecognize")
        // Two tones, each followed by a pause: the transcription should give one result per tone.
        val file = File(rig.app.cacheDir, "meeting.pcm").apply { writeBytes(tone(320) + AiRig.PAUSE + tone(480) + AiRig.PAUSE) }
        assertNull(dart.call("startFileAsr", mapOf("filePath" to file.path, "lan" to "en-US")).errorCode)
        assertTrue(dart.await { json(recognized).any { it.optBoolean("isFinish") } })
        // One summary per tone in order, with its length, then one result whose summary is empty.
        assertEquals(
            listOf("speech of 320 ms", "speech of 480 ms", ""),
            json(recognized).map { it.getString("summary") },
        )
        assertNull(dart.call("stopFileAsr").errorCode)
    }

    @Test
    fun recordingWithLiveAsrAndTheRecordFileList() {
        val dart = rig.dart
        rig.setProject()
        val recognized = dart.listen("recordRecognize")
        val deviceState = dart.listen("deviceAiRecordState")
        val speakers = dart.listen("setSpeakerResult")
        // Speaker separation is switched on, so the recognized tone also yields a speaker event.
        PritezoChannelConfig.transcribeDiarization = true
        rig.speak(tone(400), AiRig.PAUSE)
        // The record language is set before the record starts.
        assertNull(dart.call("setAIRecordLanguage", mapOf("fromLan" to "en-US")).errorCode)
        val start = dart.call("setAIRecord", mapOf("state" to 1))
        rig.startServices()
        assertTrue(dart.await { start.answered })
        assertEquals(true, start.value)
        assertEquals(listOf(1), deviceState)
        assertTrue(dart.await { json(recognized).any { it.getString("recognize") == "speech of 400 ms" } })
        assertTrue(dart.await { speakers.isNotEmpty() })
        // A single tone gives exactly one speaker result, labeled S1.
        assertEquals("S1", json(speakers).single().getString("speaker"))

        assertEquals(true, dart.call("setAIRecord", mapOf("state" to 0)).value)
        // Stopping the record produces a finished event that names the saved file; earlier
        // finished events may carry an empty path.
        assertTrue("$recognized", dart.await { json(recognized).any { it.getBoolean("isFinish") && it.getString("filePath").isNotEmpty() } })
        val finish = json(recognized).first { it.getBoolean("isFinish") && it.getString("filePath").isNotEmpty() }
        // A recording made outside a call has fileType 1; the next test gets 2 during a call.
        assertEquals(1, finish.getInt("fileType"))
        val files = JSONArray(dart.call("getAIRecordFileList").value as String)
        // The record file list, a JSON array string, has the new recording first.
        assertEquals(finish.getString("filePath"), files.getString(0))
        // The stop ends the recording's stream: its end is reported at once.
        assertTrue("$deviceState", dart.await { deviceState == listOf(1, 0) })
        // The audio mode was never set to a call here, so isInCall is false.
        assertEquals(false, dart.call("isInCall").value)
    }

    @Test
    fun aRecordingDuringACallIsKeptAsACallRecording() {
        val dart = rig.dart
        rig.setProject()
        (rig.app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager).mode =
            android.media.AudioManager.MODE_IN_CALL
        assertEquals(true, dart.call("isInCall").value)
        val recognized = dart.listen("recordRecognize")
        rig.speak(tone(300), AiRig.PAUSE)
        dart.call("setAIRecordLanguage", mapOf("fromLan" to "en-US"))
        val start = dart.call("setAIRecord", mapOf("state" to 1))
        rig.startServices()
        assertTrue(dart.await { start.answered })
        assertTrue(dart.await { json(recognized).any { it.getString("recognize") == "speech of 300 ms" } })
        dart.call("setAIRecord", mapOf("state" to 0))
        assertTrue(dart.await { json(recognized).any { it.getBoolean("isFinish") && it.getString("filePath").isNotEmpty() } })
        val finish = json(recognized).first { it.getBoolean("isFinish") && it.getString("filePath").isNotEmpty() }
        assertEquals(2, finish.getInt("fileType"))
        // A call recording has fileType 2, and its file name starts with "2_".
        assertTrue(File(finish.getString("filePath")).name.startsWith("2_"))
    }

    @Test
    fun liveVoiceChatFromThePhoneMicrophone() {
        val dart = rig.dart
        rig.setProject()
        // Continuous chat and break-voice are turned on in Flutter's preferences before the chat
        // starts.
        rig.flutterPreferences("flutter.continuousChatStatus" to true, "flutter.breakVoiceStatus" to true)
        val chat = dart.listen("aiChat")
        val ttsEnd = dart.listen("ttsPlayStop")
        val chatState = dart.listen("893xStateAIChat")
        rig.speak(tone(400), AiRig.PAUSE)
        val start = dart.call("startMultiAIChat", mapOf("startupId" to "s2"))
        rig.startServices()
        assertTrue(start.answered)
        assertNull(start.errorCode)
        val answer = "You said speech of 400 ms."
        assertTrue("$chat", dart.await(8000) { json(chat).any { it.optString("answer") == answer && it.getBoolean("isFinish") } })
        // The question event carries the recognized text of the 400 ms tone.
        val question = json(chat).first { it.has("question") && it.getBoolean("isFinish") }
        assertEquals("speech of 400 ms", question.getString("question"))
        // The last chat event belongs to the same session as the question.
        assertEquals(question.getString("sessionId"), json(chat).last().getString("sessionId"))
        // The kit played the answer: the end of its speech reaches Flutter.
        assertTrue(dart.await(8000) { ttsEnd == listOf(true) })
        // The Pritezo kit takes no typed text.
        assertEquals(false, dart.call("sendAIChatText", mapOf("text" to "hello")).value)
        // Only a StarBurst chat has an intent-end timer.
        assertEquals("inactive", dart.call("scheduleAIChatIntentEnd",
            mapOf("sessionId" to question.getString("sessionId"), "requestId" to "r0", "ttsGraceMs" to 0, "isSuccess" to true)).value)

        // Stopping the chat returns no error, after which the chat state events are awaited.
        assertNull(dart.call("stopMultiAIChat").errorCode)
        // The chat ends: the repository is told 3 after the pipeline's 2.
        assertTrue("$chatState", dart.await { chatState.takeLast(2) == listOf(2, 3) })
    }

    @Test
    @Config(shadows = [RealPaceAudioTrack::class])
    fun answersThatOverlapAreBothPlayed() {
        val dart = rig.dart
        rig.setProject()
        rig.flutterPreferences("flutter.continuousChatStatus" to true, "flutter.breakVoiceStatus" to true)
        val ttsEnd = dart.listen("ttsPlayStop")
        val played = java.util.concurrent.atomic.AtomicInteger()
        // The listener adds up the bytes of every AudioTrack write made during the test.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        // The second question ends while the first answer (260 ms of speech) still plays.
        rig.speak(tone(400), AiRig.PAUSE, tone(100), AiRig.PAUSE)
        dart.call("startMultiAIChat", mapOf("startupId" to "s4"))
        rig.startServices()
        assertTrue("$ttsEnd", dart.await(8000) { ttsEnd == listOf(true, true) })
        // The 100 ms answer's text has as many characters as the 400 ms one, so the total is
        // counted as twice the 400 ms answer's speech.
        assertEquals(2 * speech("You said speech of 400 ms.").size, played.get())
        dart.call("stopMultiAIChat")
    }

    @Test
    fun chatLocationAndDebugSettings() {
        val dart = rig.dart
        rig.setProject()
        assertEquals(true, dart.call("setAIChatLocation", mapOf("locationLatitude" to 31.2, "locationLongitude" to 121.5)).value)
        // A set location is kept on the kit manager; the 0.0 delta requires an exact match.
        assertEquals(31.2, MyApplication.aiKitManager.aiChatLocation!!.latitude, 0.0)
        // A latitude without a longitude is refused with INVALID_ARGUMENTS.
        assertEquals("INVALID_ARGUMENTS", dart.call("setAIChatLocation", mapOf("locationLatitude" to 31.2)).errorCode)
        // An empty map is accepted and clears the stored location.
        assertEquals(true, dart.call("setAIChatLocation", mapOf<String, Any>()).value)
        assertNull(MyApplication.aiKitManager.aiChatLocation)
        assertTrue(dart.call("updateLocationSendPing").answered)
        assertTrue(dart.call("resetAIChatAfterCall").answered)

        // With PCM debugging on, what the phone's microphone hears in a chat is kept in a file.
        assertNull(dart.call("setAiChatPcmDebugEnable", mapOf("enabled" to true)).errorCode)
        // One 200 ms tone with no pause: the test only needs the microphone audio to reach the log
        // file, not an answer.
        rig.speak(tone(200))
        dart.call("startMultiAIChat", mapOf("startupId" to "s3"))
        rig.startServices()
        val log = File(rig.app.getExternalFilesDir(null), "log")
        // Polled until some file in the log folder is at least as long as the tone's PCM, so the
        // whole tone was written.
        assertTrue(dart.await { log.listFiles().orEmpty().any { it.length() >= tone(200).size } })
        dart.call("stopMultiAIChat")
        // PCM debugging is turned off again before the test ends.
        assertNull(dart.call("setAiChatPcmDebugEnable", mapOf("enabled" to false)).errorCode)
    }

    @Test
    fun voiceTranslationFromThePhoneMicrophone() {
        val dart = rig.dart
        rig.setProject()
        val records = dart.listen("aiRecord")
        val tts = dart.listen("ttsData")
        val fileInfo = dart.listen("translateFileInfo")
        rig.speak(tone(400), AiRig.PAUSE)
        // isFromDevice false takes the audio from the phone's microphone.
        val start = dart.call("translateByVoice", mapOf("isFromDevice" to false, "fromLan" to "en-US", "targetLan" to "zh-CN", "type" to 1))
        rig.startServices()
        assertTrue(start.answered)
        assertNull(start.errorCode)
        assertTrue("$records", dart.await { json(records).any { !it.getBoolean("isQuestion") && it.getBoolean("isFinish") } })
        // The first question event holds the recognized source text, and the last event holds its
        // bracket-prefixed translation.
        assertEquals("speech of 400 ms", json(records).first { it.getBoolean("isQuestion") }.getString("question"))
        assertEquals("[zh-CN] speech of 400 ms", json(records).last().getString("translateResult"))
        assertTrue(dart.await { json(tts).any { it.getBoolean("isFinish") } })
        val spoken = json(tts).map { Base64.decode(it.getString("data"), Base64.DEFAULT) }.reduce { a, b -> a + b }
        // The decoded TTS pieces, joined in order, match the speech of the translated text byte
        // for byte.
        assertArrayEquals(speech("[zh-CN] speech of 400 ms"), spoken)

        assertNull(dart.call("stopTranslateByVoice").errorCode)
        // The file information arrives only after stopTranslateByVoice, as a single event.
        assertTrue(dart.await { fileInfo.isNotEmpty() })
        val info = JSONObject(fileInfo.single() as String)
        assertTrue(File(info.getString("filePath")).length() > 0)
        // The recognize field is a JSON array inside a string, and its first entry is the tone's
        // text.
        assertEquals("speech of 400 ms", JSONArray(info.getString("recognize")).getJSONObject(0).getString("recognize"))
    }

    @Test
    fun aRefusedTranslationIsToldAsAToast() {
        val dart = rig.dart
        rig.setProject()
        val toasts = dart.listen("toastError")
        // Only the source language is invalid; the refusal comes back as a toast event rather than
        // an error reply.
        dart.call("translateByVoice", mapOf("fromLan" to "xx-XX", "targetLan" to "zh-CN", "type" to 1))
        rig.startServices()
        assertTrue(dart.await { toasts.isNotEmpty() })
        // Exactly one toast is sent, with code -2303.
        assertEquals(listOf(-2303), toasts)
        dart.call("stopTranslateByVoice")
    }

    @Test
    fun dialogueAudioGoesToTheSpeakerOrTheGlasses() {
        val dart = rig.dart
        val audio = rig.app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        // No built-in speaker to choose: the request fails.
        assertEquals(false, dart.call("configureDialogueAudioOutput", mapOf("playInGlasses" to false)).value)
        val speaker = org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder().setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        org.robolectric.Shadows.shadowOf(audio).setAvailableCommunicationDevices(listOf(speaker))
        assertEquals(true, dart.call("configureDialogueAudioOutput", mapOf("playInGlasses" to false)).value)
        // Once a built-in speaker is offered, it becomes the communication device.
        assertEquals(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        assertEquals(true, dart.call("configureDialogueAudioOutput", mapOf("playInGlasses" to true)).value)
        // Choosing the glasses clears the communication device rather than selecting another one.
        assertNull(audio.communicationDevice)
        // Without playInGlasses the call is refused with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", dart.call("configureDialogueAudioOutput").errorCode)
        assertTrue(dart.call("resetDialogueAudioOutput").answered)
    }
}

/** Android's speaker at real pace: a write returns once its audio has played at the track's rate. */
@Implements(AudioTrack::class)
class RealPaceAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack being shadowed, whose sample rate and channel count set the pace of each
     * write.
     */
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        // Sleeps for the time the bytes take to play, counting two bytes per sample whatever
        // format is passed; integer division drops the fraction. For example, 640 bytes at 16000
        // Hz mono give 640000 / 32000 = 20 ms, and 100 bytes give 3 ms.
        Thread.sleep(sizeInBytes * 1000L / (track.sampleRate * track.channelCount * 2))
        return super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking)
    }
}

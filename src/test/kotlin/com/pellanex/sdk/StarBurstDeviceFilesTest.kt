package com.pellanex.sdk

import android.content.Context
import android.os.Looper
import com.google.gson.Gson
import com.obmetor.rsvad.verify.SDKLicenseManager
import com.pellanex.sdk.api.IFileDownLoadCallback
import com.pellanex.sdk.api.IGetFileCallback
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.ServerDomainType
import com.pellanex.sdk.business.DeviceManager
import com.pellanex.sdk.core.AiAgentSdk
import com.pellanex.sdk.core.asr.AsrBtDataManager
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.asr.AsrWsRequest
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.device.bt.BleMsgManager
import com.pellanex.sdk.core.device.bt.FileManage
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback
import com.pellanex.sdk.core.device.bt.api.IBtReceiverCallback
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener
import com.pellanex.sdk.core.device.bt.callback.IFileSendProgressCallback
import com.pellanex.sdk.core.device.bt.entity.BleData
import com.pellanex.sdk.core.feed.FeedManager
import com.pellanex.sdk.core.feed.model.ContentWithTag
import com.pellanex.sdk.core.feed.model.ImageTagState
import com.pellanex.sdk.core.feed.model.LocalFeedState
import com.pellanex.sdk.core.feed.model.Tag
import com.pellanex.sdk.core.feed.model.TextTagState
import com.pellanex.sdk.core.feed.ws.AsrWsRequestFeed
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.resp.DeviceAudioFile
import com.pellanex.sdk.utils.BleDataTool
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The StarBurst SDK's file jobs with a device over Bluetooth, the test playing the device: the
 * device's recordings that the phone downloads (cmd 72) and the cloud's speech for one it
 * records, the files that the device uploads and the phone sends (cmd 66), and the feed files the
 * device asks for (cmd 75), some from a loopback
 * stand-in of the StarBurst cloud. Frames: `A5, flags, msgId (2 bytes LE), 0, 0`, the command, the data.
 */
@RunWith(RobolectricTestRunner::class)
class StarBurstDeviceFilesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val cloud = MockWebServer()

    /** The RSVad licence server that the SDK's start asks: its stand-in refuses. */
    private val licence = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(401)
        }
    }

    /** The frames that the phone sent to the device. */
    private val sent = LinkedBlockingQueue<BleData>()
    private lateinit var receiver: IBtReceiverCallback
    private var msgId = 0x100

    @Before
    fun setUp() {
        cloud.start()
        licence.start()
        System.setProperty("starburst.server", cloud.url("/").toString().removeSuffix("/"))
        System.setProperty("starburst.ntp.server", "127.0.0.1:9")
        System.setProperty("rsvad.license.server", licence.url("/").toString().removeSuffix("/"))
        NetworkConstants.setServerDomain(ServerDomainType.DOMESTIC)
        StarBurstSdk.getInstance().init(app, false, "app1")
        // As after the device's auth: the token has expired, so each request is signed anew.
        AuthApiImpl.setIsAuthSuccess(false)
        AuthApiImpl.getInstance(null).hasAuth("pk1", "dev1", "secret1", 0L, "old", "tok1", "1", "app1")
        val devices = DeviceManager.getInstance()
        devices.setBtMsgCallBack(object : IBtMsgCallback {
            override fun toSend(data: ByteArray?) {
                BleDataTool.byte2BleData(data)?.let { sent.add(it) }
            }

            override fun setReceivedCallBack(receivedCallBack: IBtReceiverCallback?) {
                receiver = receivedCallBack!!
            }
        })
        val ready = CountDownLatch(1)
        devices.initBtHandler(object : IOnBtInitStateListener {
            override fun onSuccess() = ready.countDown()
            override fun onFail() {}
        })
        // The device tells its information (type 0, MTU 498, 1 MiB of storage, 4 KiB of memory).
        device(79, ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN).put(0).putShort(498).putInt(1 shl 20).putInt(4096).array())
        // The SDK tells the listener before it lets requests out.
        assertTrue("device ready", ready.await(5, TimeUnit.SECONDS) && waitFor { BleMsgManager.getInstance().btInitSuccess })
    }

    @After
    fun tearDown() {
        // As the device disconnecting lets it go: the SDK's state outlives this test in the JVM.
        AiAgentSdk.getInstance().closeBtMsg()
        FeedManager.getInstance().release()
        // A refused licence request still under way would turn the next RSVad user away.
        waitFor { !SDKLicenseManager.getInstance(app).activating }
        cloud.shutdown()
        licence.shutdown()
        listOf("starburst.server", "starburst.ntp.server", "rsvad.license.server").forEach { System.clearProperty(it) }
    }

    private fun waitFor(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return true
    }

    private fun le(value: Int, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }

    /** The device sends a frame of [cmd] with [data]. */
    private fun device(cmd: Int, data: ByteArray) {
        val id = msgId++
        receiver.onReceicerData(byteArrayOf(0xA5.toByte(), 0, id.toByte(), (id shr 8).toByte(), 0, 0, cmd.toByte()) + data)
    }

    /** The data of the next frame of [cmd] and data [type] that the phone sends. */
    private fun phoneSends(cmd: Int, type: Int): ByteArray {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            val frame = sent.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("the phone sent no frame $cmd/$type")
            if (frame.blePayload.cmdType == cmd && frame.blePayload.dataType == type) return frame.blePayload.datas
        }
    }

    // ---- the device's recordings (cmd 72) ----

    /** The device lists its recordings of [channel] and [type] (0 named, 1 numbered), each 40 bytes. */
    private fun deviceRecordings(channel: Int, type: Int, names: List<ByteArray>): List<DeviceAudioFile> {
        val listed = LinkedBlockingQueue<List<DeviceAudioFile>>()
        DeviceManager.getInstance().getDeviceAudioFiles(0, object : IGetFileCallback {
            override fun onFileSend(total: Int, files: MutableList<DeviceAudioFile>?) { listed.add(files!!) }
            override fun onError(code: Int) {}
        })
        // 31, code 0, the channel, the total size, the type, the count, then each file: name length, name, size.
        val entries = names.fold(ByteArray(0)) { all, name -> all + name.size.toByte() + name + le(40, 4) }
        device(72, byteArrayOf(31, 0, channel.toByte()) + le(40 * names.size, 4) + type.toByte() + le(names.size, 2) + entries)
        return listed.poll(5, TimeUnit.SECONDS)!!
    }

    /** Downloads [file] from the device, which sends [audio]: the download request and the statuses the phone reported. */
    private fun download(file: DeviceAudioFile, audio: ByteArray): Pair<ByteArray, List<String>> {
        val statuses = CopyOnWriteArrayList<String>()
        AsrBtDataManager.getInstance().downLoadFile(file, object : IFileDownLoadCallback {
            override fun onStatusChange(status: Int, msg: String?) { statuses.add("$status $msg") }
            override fun onProgressChange(progress: Int) {}
        })
        val request = phoneSends(72, 20)
        device(72, byteArrayOf(21))
        // The data: sequence number and offset, then the audio.
        device(72, byteArrayOf(32, 0, 0, 0, 0) + audio)
        device(72, byteArrayOf(22, 0))
        // The SDK lets the file go on its own thread after it has told the end; the next download waits for that.
        val current = AsrBtDataManager::class.java.getDeclaredField("downLoadFile").apply { isAccessible = true }
        waitFor { statuses.size == 2 && current.get(AsrBtDataManager.getInstance()) == null }
        return request to statuses
    }

    @Test
    fun aRecordingOfTheFirstChannelDownloads() {
        val audio = ByteArray(40) { it.toByte() }
        val file = deviceRecordings(channel = 1, type = 0, names = listOf("rec1".toByteArray())).single()
        val (request, statuses) = download(file, audio)
        // The request names the file: the channel, the type, then the name.
        assertEquals(3, request[2].toInt())
        assertArrayEquals(byteArrayOf(0, 4) + "rec1".toByteArray(), request.copyOfRange(3, request.size))
        val path = AiAgentSdk.getInstance().sdkPath + "device/rec1.opus"
        assertEquals(listOf("1 DOWNLOADING", "2 $path"), statuses)
        assertArrayEquals(audio, File(path).readBytes())
    }

    @Test
    fun twoNumberedRecordingsDownloadToFilesOfTheirOwn() {
        val files = deviceRecordings(channel = 2, type = 1, names = listOf(byteArrayOf(0, 0, 0, 7), byteArrayOf(0, 0, 0, 8)))
        val first = download(files[0], ByteArray(40) { 1 }).second.last().removePrefix("2 ")
        val second = download(files[1], ByteArray(40) { 2 }).second.last().removePrefix("2 ")
        assertNotEquals(first, second)
        assertArrayEquals(ByteArray(40) { 1 }, File(first).readBytes())
        assertArrayEquals(ByteArray(40) { 2 }, File(second).readBytes())
    }

    @Test
    fun aTtsResultWithoutAudioReachesTheCallbackAndTheNextAudioPlays() {
        cloud.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (JSONObject(text).getString("type") != "start") return
                    // A TTS result without an audio piece, then one with audio (1, 2, 3).
                    webSocket.send("""{"code":200,"ttsResult":{"translateIndex":1}}""")
                    webSocket.send("""{"code":200,"ttsResult":{"translateIndex":2,"streamPiece":"AQID"}}""")
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let {}
            })
        }
        val tts = CopyOnWriteArrayList<String>()
        AsrBtDataManager.getInstance().setAsrCallBack(object : ISpeechProcessingCallback {
            override fun onTtsResult(status: Int, data: ByteArray?, length: Int, text: String?) { tts.add("$status ${data?.toList()}") }
            override fun onStop(sessionId: String?) {}
            override fun onRecognizeText(asrRes: AsrRes?) {}
            override fun onTranslateText(asrRes: AsrRes?) {}
            override fun onLastPackage() {}
            override fun onSpeakerResult(asrRes: AsrRes?) {}
            override fun onError(errorCode: Int, message: String?) {}
            override fun onClose() {}
            override fun onVoiceRecord(data: ByteArray?) {}
            override fun onFileSaved(path: String?) {}
        })
        AuthApiImpl.setIsAuthSuccess(true)
        try {
            // The device starts a recording (type 0, start, raw PCM, packet sizes).
            device(72, byteArrayOf(0, 1, 0, 40, 40, 0))
            assertTrue(waitFor { tts.size == 2 })
            assertEquals(listOf("1 null", "2 [1, 2, 3]"), tts)
        } finally {
            AsrBtDataManager.getInstance().setAsrCallBack(null)
            AsrWsRequest.getInstance().release()
        }
    }

    // ---- files over cmd 66 ----

    @Test
    fun aFileTheDeviceUploadsIsSavedInTheUploadFolder() {
        val content = "hello from the device".toByteArray()
        val name = "note".toByteArray()
        // The file's information: type 1 (.txt), size, CRC, name; then the file.
        device(66, byteArrayOf(0, 1) + le(content.size, 4) + le(0, 2) + name.size.toByte() + name)
        device(66, byteArrayOf(2) + content)
        val folder = FileManage::class.java.getDeclaredField("deviceUpLoadPath").apply { isAccessible = true }.get(null) as String
        assertTrue("saved in $folder", waitFor { File(folder, "note.txt").exists() })
        assertArrayEquals(content, File(folder, "note.txt").readBytes())
    }

    @Test
    fun aFileThatCannotBeReadLetsTheNextFileBeSent() {
        val states = CopyOnWriteArrayList<Int>()
        AiAgentSdk.getInstance().setBtSendFileProgressListener(object : IFileSendProgressCallback {
            override fun onProgressChange(progress: Int) {}
            override fun onFileSendStateChange(state: Int) { states.add(state) }
        })
        AiAgentSdk.getInstance().sendFileToDevice(File(app.filesDir, "missing.txt").path)
        phoneSends(66, 0xF0)
        // The device's storage and memory.
        device(66, byteArrayOf(0xF1.toByte()) + le(1 shl 20, 4) + le(4096, 4))
        assertTrue(waitFor { states == listOf(1, 4) })
        val file = File(app.filesDir, "note.txt").apply { writeText("hello") }
        AiAgentSdk.getInstance().sendFileToDevice(file.path)
        phoneSends(66, 0xF0)
        assertEquals(listOf(1, 4, 1), states)
    }

    // ---- feed files (cmd 75) ----

    @Test
    fun oldNewsAndJokeFilesAreDeletedWhenTheFeedStarts() {
        FeedManager.getInstance().release()
        val bins = listOf(FeedManager.FILE_TYPE_INT_NEWS, FeedManager.FILE_TYPE_INT_JOKE)
            .map { File(FeedManager.getFeedPathByType(it, true, 0)) }
        bins.forEach { it.parentFile!!.mkdirs(); it.writeText("old") }
        FeedManager.getInstance()
        assertEquals(listOf(false, false), bins.map { it.exists() })
    }

    /** As an earlier run left it, wallpaper tag w1 has wallpapers not yet read; the cloud lists it, but its one wallpaper is gone (404). */
    private fun wallpaperGone() {
        FeedManager.getInstance().release()
        val state = LocalFeedState().apply { wallpaperTagStates = listOf(ImageTagState(Tag("w1", "sea")).apply { totalCount = 3 }) }
        File(FeedManager.getFeedPathByType(FeedManager.FILE_TYPE_INT_FEED_LOCAL_STATE_JSON, true, 0))
            .apply { parentFile!!.mkdirs() }.writeText(Gson().toJson(state))
        cloud.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                "/tis/ai/interest/tag/get" -> MockResponse().setBody(JSONObject().put("code", 200).put("results", JSONArray()
                    .put(JSONObject().put("type", "wallpaper").put("tags", JSONArray().put(JSONObject().put("tagId", "w1").put("tagName", "sea"))))).toString())
                "/tis/ai/interest/content/get" -> MockResponse().setBody(JSONObject().put("code", 200).put("results", JSONArray()
                    .put(JSONObject().put("tagId", "w1").put("date", "d1").put("total", 3).put("contents", JSONArray()
                        .put(JSONObject().put("id", "c1").put("wallpaperUrl", cloud.url("/img/c1.png").toString()))))).toString())
                // The wallpaper itself is gone.
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @Test
    fun aWallpaperThatFailsToDownloadLetsTheNextRequestRun() {
        wallpaperGone()
        repeat(2) {
            // The device asks for a wallpaper (0x21, type 4, no extra data); the phone answers that it failed.
            device(75, byteArrayOf(0x21, 4, 0, 0, 0, 0))
            assertArrayEquals(byteArrayOf(33, 4, 1), phoneSends(75, 33))
        }
    }

    @Test
    fun aPreviewRequestLetsTheNextRequestRun() {
        wallpaperGone()
        // The device asks for a wallpaper preview of tag w1 (0x21, type 0x10, the tag), then for a wallpaper.
        device(75, byteArrayOf(0x21, 0x10) + le(2, 4) + "w1".toByteArray())
        device(75, byteArrayOf(0x21, 4, 0, 0, 0, 0))
        assertArrayEquals(byteArrayOf(33, 4, 1), phoneSends(75, 33))
    }

    /** News tag n1 has 25 of its 30 items read (page 1 of 25); the cloud still lists it and serves 5 items a page. */
    @Test
    fun aTagSyncKeepsWhereTheNewsWereRead() {
        FeedManager.getInstance().release()
        val n1 = TextTagState(Tag("n1", "tech")).apply { totalCount = 30; readCount = 25; readPageNum = 1; cloudUpdateDate = "d1" }
        File(FeedManager.getFeedPathByType(FeedManager.FILE_TYPE_INT_FEED_LOCAL_STATE_JSON, true, 0))
            .apply { parentFile!!.mkdirs() }.writeText(Gson().toJson(LocalFeedState().apply { newsTagStates = listOf(n1) }))
        val pages = CopyOnWriteArrayList<Int>()
        cloud.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.requestUrl!!.encodedPath == "/tis/ai/interest/tag/get") {
                MockResponse().setBody(JSONObject().put("code", 200).put("results", JSONArray()
                    .put(JSONObject().put("type", "news").put("tags", JSONArray().put(JSONObject().put("tagId", "n1").put("tagName", "tech"))))).toString())
            } else {
                pages.add(JSONObject(request.body.readUtf8()).getInt("pageNum"))
                MockResponse().setBody(JSONObject().put("code", 200).put("results", JSONArray().put(JSONObject().put("tagId", "n1")
                    .put("date", "d1").put("total", 30).put("contents", JSONArray((1..5).map { JSONObject().put("id", "c$it") })))).toString())
            }
        }
        val got = LinkedBlockingQueue<Int>()
        FeedManager.getInstance().assembleTextFeed(FeedManager.FILE_TYPE_INT_NEWS, 5, object : FeedManager.TextFeedCallback {
            override fun onSuccess(feedContent: MutableList<ContentWithTag>) { got.add(feedContent.size) }
            override fun onFailure(errorMsg: String?, fileType: Int, reason: Int) { got.add(-reason) }
        })
        // The 5 unread items come from page 2.
        assertEquals(5, got.poll(5, TimeUnit.SECONDS))
        assertEquals(listOf(2), pages)
    }

    // ---- speech to picture (cmd 75) ----

    @Test
    fun anAsrStartWhoseAuthFailsIsReportedAndCanBeStartedAgain() {
        // No device secret: the auth info cannot be loaded.
        AuthInfoManager.clearAuthInfo(app)
        val errors = CopyOnWriteArrayList<Int>()
        AsrWsRequestFeed.getInstance().start(false, "zh", "en", false, "mp3", "stream", null, "raw", "opus", object : IWsAsrCallback {
            override fun onAsrResult(json: String?) {}
            override fun onError(code: Int, msg: String?) { errors.add(code) }
            override fun onClose() {}
            override fun onEnd() {}
        })
        assertEquals(listOf(-1002), errors)
        assertFalse(AsrWsRequestFeed.getInstance().isStart())
    }
}

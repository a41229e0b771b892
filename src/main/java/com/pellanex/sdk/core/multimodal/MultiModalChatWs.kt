/*
 * Keeps one WebSocket voice-chat session per process: callers get the singleton, set a callback
 * and speaker, start a dialog, stream audio through fireAudioData or fireData, and end it with
 * stop or interrupt. Outgoing JSON and audio go through sendText and sendBinary. These send at
 * once when the socket is open. Otherwise they put the message in a bounded pending queue and call
 * connectWs, which loads auth info before initWs opens the socket. Queue flushing, 20 s heartbeats
 * and reconnects all run as messages on a main-looper Handler, while incoming text and binary
 * frames are handled on two separate single-thread executors that report to the
 * IVoiceChatCallback. The fields ws, isOpen and isConnecting change under mLock, and the pending
 * queue changes under pendingLock.
 */
package com.pellanex.sdk.core.multimodal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.DebugLogger
import com.pellanex.sdk.business.LogHelper
import com.pellanex.sdk.TaggedLogger
import com.pellanex.sdk.LogFormatter
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.utils.ByteTools
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.device.bt.BleMsgManager
import com.pellanex.sdk.core.model.TtsSampleRate
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.core.voicechat.AudioPacketAccumulator
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.OpusExtraInfo
import com.pellanex.sdk.req.VcRequest
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.req.VoiceChatStartConfig
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.DataUtils
import com.pellanex.sdk.utils.JsonUtils
import com.pellanex.sdk.utils.SobLog
import com.pellanex.sdk.utils.StarburstConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor means instances come only from getInstance, which passes the application
 * context.
 */
class MultiModalChatWs private constructor(private val appContext: Context) {

  private val TAG = "MultiModalChatWs"

  /**
   * Guards ws, isOpen and isConnecting so that connect, send and close decisions see a consistent
   * socket state.
   */
  private val mLock = Any()
  private val wsLock = Any()
  private var ws: WebSocket? = null
  private var isOpen = false
  /**
   * True between start and stop or interrupt, and also cleared by close, failure and server code
   * 6103; while it is false, fireAudioData and fireData drop input.
   */
  @Volatile
  private var isStart = false
  /**
   * Set before auth loading or initWs begins and cleared on open, close, failure or auth failure,
   * so concurrent callers start at most one connection attempt.
   */
  @Volatile
  private var isConnecting = false

  /**
   * Chooses "multi_start" over "start" as the request type that start sends.
   */
  @Volatile
  private var multiMode = true
  private var stop = false
  private var format: String? = null
  private var codec: String? = null
  private var inputSize: Int = 0
  private var outSize: Int = 0
  /**
   * Set by interrupt and cleared by start; while set, incoming TTS frames are discarded.
   */
  private var interrupt = false
  /**
   * The dialog of the current start; only TTS frames carrying this id reach onSpeech.
   */
  private var dialogId: Int = 0
  private var contextId: String? = null

  private val audioPacketAccumulator = AudioPacketAccumulator()

  private var speaker: VcSpeaker? = null
  private var mISpeakerListCallback: ISpeakerListCallback? = null
  private var vcLanguage: LanguageType = LanguageType.ZH_CN

  private var iVoiceChatCallback: IVoiceChatCallback? = null
  /**
   * Non-empty once any start has been sent; interrupt only sends its request after that has
   * happened.
   */
  private var startJson: String? = null

  private var client: OkHttpClient? = null
  private var myAuthInfoRes: AuthInfoRes? = null
  private var currentRequestId: String = ""
  private var ttsSpeed: Float = 1.0f

  // 添加线程池用于异步处理消息
  @Volatile
  private var messageExecutor: ExecutorService? = Executors.newSingleThreadExecutor()
  // TTS 专用线程池
  @Volatile
  private var ttsExecutor: ExecutorService? = Executors.newSingleThreadExecutor()
  companion object {
    private const val MSG_RECONNECT = 102
    private const val MSG_HEART = 103

    // 使用synchronized确保线程安全
    @Volatile
    private var instance: MultiModalChatWs? = null

    // Double-checked locking: the volatile read skips the lock once the instance exists, and the
    // second null check inside synchronized stops two threads from each creating one.
    fun getInstance(context: Context): MultiModalChatWs {
      return instance ?: synchronized(this) {
        instance ?: MultiModalChatWs(context.applicationContext).also { instance = it }
      }
    }
  }
  /**
   * Bound to the main looper, so reconnects, heartbeats and every queue flush run one at a time on
   * the main thread.
   */
  private val mHandler: Handler by lazy {
    Handler(
      Looper.getMainLooper()
    ) { msg ->
      when (msg.what) {
        MSG_RECONNECT -> {
          SobLog.d(TAG, "MSG_RECONNECT--$startJson")
          // Claims the connecting flag under mLock, so a reconnect does nothing if the socket is
          // already open or another attempt is under way.
          val shouldInit = synchronized(mLock) {
            if (isOpen || isConnecting) {
              false
            } else {
              isConnecting = true
              true
            }
          }
          if (shouldInit) {
            // Reuses the auth info stored by the last connectWs instead of loading it again.
            initWs()
          }
        }

        MSG_HEART -> {
          heart()
          // Re-posts itself, so one MSG_HEART keeps a heartbeat every 20000 ms until a close or
          // failure removes the message.
          mHandler.sendEmptyMessageDelayed(MSG_HEART, 20000)
        }
      }
      true
    }
  }

  /**
   * Sends nothing while the socket is closed, so heartbeats never fill the pending queue or start
   * a connection.
   */
  private fun heart() {
    if (!this.isOpen) {
      SobLog.d(TAG, "is not open")
      return
    }
    val vcRequest = VcRequest()
    vcRequest.type = "heartbeat"
    val json = Gson().toJson(vcRequest)
    TaggedLogger.log("heartbeat--", json, TAG)
    sendText(json)
  }

  /**
   * Callers must set isConnecting first; the socket's listener callbacks later clear it.
   */
  private fun initWs() {
    SobLog.d(TAG, "initWs")
    val httpBuilder: OkHttpClient.Builder = OkHttpUtils.getInstance().okHttpClient.newBuilder()
    // Cancels any queued reconnect, since this call already starts a new connection.
    mHandler.removeMessages(MSG_RECONNECT)
    // Builds a client from the shared OkHttp client with a 3 s WebSocket ping, separate from the
    // JSON heartbeat.
    httpBuilder.pingInterval(3, TimeUnit.SECONDS)
    client = httpBuilder.build()
    val targetUrl = NetworkConstants.getChatWebSocketUrl()
    TaggedLogger.log("targetUrl ==> ", targetUrl, TAG)
    SobLog.d(
      TAG, "appId==>" + myAuthInfoRes?.appId + ", token=>***, "
        + "productKey = " + myAuthInfoRes?.productKey + ", deviceName==>"
        + myAuthInfoRes?.deviceName + ", timestamp==>" + AliAgentImpl.sGetSignTimestamp
        + "sign==>***"
    )

    val request = Request.Builder().url(targetUrl)
    // Auth headers are added only when auth info has been loaded; otherwise the request goes out
    // without them.
    myAuthInfoRes?.let {
      request.addHeader("appId", it.appId)
        .addHeader("token", it.token)
        .addHeader("productKey", it.productKey)
        .addHeader("deviceName", it.deviceName)
        .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
        .addHeader("sign", it.businessSign)
        .addHeader("signMethod", "hmacsha256")
    }

    if (null != StarburstConfig.debugConfig) {
      SobLog.d(
        TAG, "addHeader ==> " + Gson().toJson(
          StarburstConfig.debugConfig
        )
      )
      // Each non-null entry of the debug config map becomes an extra request header.
      for (key in StarburstConfig.debugConfig.keys) {
        val value = StarburstConfig.debugConfig[key]
        value?.let { request.addHeader(key, it) }
        SobLog.d(TAG, "addHeader ==> $key==>$value")
      }
    }

    // The new socket is stored at once, before it opens, so onClosed can later tell whether a
    // closing socket is still the current one.
    ws = client!!.newWebSocket(request.build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        SobLog.d(TAG, "Connected to the server, cache message = ${pendingQueue.size}")
        synchronized(mLock) {
          isOpen = true
          isConnecting = false
        }
        // Cancels any pending reconnect, then asks for a flush so that messages queued while
        // offline go out in order.
        mHandler.removeMessages(MSG_RECONNECT)
        //发送前面没发出去的
        scheduleFlush()
        iVoiceChatCallback?.onOpen()
        // Removes any old heartbeat before posting a new one, so only a single heartbeat loop runs
        // per connection.
        mHandler.removeMessages(MSG_HEART)
        mHandler.sendEmptyMessageDelayed(MSG_HEART, 20000)
      }

      // Only parses on the message executor; because that executor has one thread, frames are
      // handled in the order they arrive.
      override fun onMessage(webSocket: WebSocket, text: String) {
        TaggedLogger.log("onMessage text: ", text, TAG)
        // 异步处理消息
        getOrCreateMessageExecutor().execute {
          try {
            val jsonObject = JSONObject(text)
            SobLog.d(TAG, "parse JSON start ")
            // A frame without "code", or with fields of the wrong type, throws JSONException and
            // ends in the catch below.
            when (jsonObject.getInt("code")) {
              200 -> {
                // Each optional field of a 200 frame is checked on its own, so one frame can
                // produce ASR, response, speaker-list and intent callbacks together.
                if (jsonObject.has("textResult")) {
                  val textResult = jsonObject.getString("textResult")
                  // Skips both the empty string and the literal text "null".
                  if (!TextUtils.isEmpty(textResult) && textResult != "null") {
                    val definite = jsonObject.getBoolean("definite")
                    val dialogId = jsonObject.getInt("dialogId")
                    iVoiceChatCallback?.onAsr(dialogId, definite, textResult)
                  }
                  // Runs even when the ASR text was empty; a definite result always sends a
                  // Bluetooth message carrying the dialogId as 4 little-endian bytes.
                  if (jsonObject.getBoolean("definite")) {
                    val result = arrayOf(
                      byteArrayOf(0x0C, 0x00),
                      ByteTools.little_intToByte(jsonObject.getInt("dialogId"), 4)
                    )
                    BleMsgManager.getInstance().sendRequestMsgNoEncryption(
                      74, ByteTools.concatAll(
                        *result
                      )
                    )
                  }
                }
                if (jsonObject.has("responseText")) {
                  val responseText = jsonObject.getString("responseText")
                  if (!TextUtils.isEmpty(responseText) && responseText != "null") {
                    // A response frame missing conversationFinish or dialogId throws here and is
                    // reported as -1002.
                    val finish = jsonObject.getBoolean("conversationFinish")
                    val dialogId = jsonObject.getInt("dialogId")
                    iVoiceChatCallback?.onResponse(dialogId, finish, responseText)

                  }
                }
                if (jsonObject.has("speakerList")) {
                  // 在后台线程中处理数据，避免阻塞主线程
                  val jArray = jsonObject.getJSONArray("speakerList")
                  // Entries whose type is "clone" are left out of the list given to the callback.
                  val speakerList = JsonUtils.stringToList(
                    jArray.toString(),
                    VcSpeaker::class.java
                  ).stream().filter { vcSpeaker -> vcSpeaker.type != "clone" }
                    .collect(Collectors.toList())
                  // The speaker callback runs on the message executor thread, not the main thread.
                  mISpeakerListCallback?.onResult(speakerList)
                }
                if (jsonObject.has("tagType") && jsonObject.has("tagContent")) {
                  //这里需要考虑tagContent是空串
                  val tagContent = jsonObject.optString("tagContent", "")
                  val tagType = jsonObject.getString("tagType")
                  SobLog.d(
                    TAG,
                    "sourceText = " + text + " , tagContent = " + tagContent + ", tagType = "
                      + tagType
                  )
                  // Only the "intent" tag type is acted on; any other tag type is only logged.
                  when (tagType) {
                    "intent" -> {
                      if (!TextUtils.isEmpty(tagContent) && tagContent != "null") {
                        SobLog.d(TAG, "begin fromJson = $tagContent")
                        val voiceChatIntent =
                          Gson().fromJson(tagContent, VoiceChatIntent::class.java)
                        SobLog.d(
                          TAG, "iVoiceChatCallback.onIntent, voiceChatIntent = "
                            + voiceChatIntent + " + , iVoiceChatCallback = " + iVoiceChatCallback
                            + " + , dialogId =  +" + dialogId
                        )
                        // The dialogId passed here is the field set by start, not a value read
                        // from this frame.
                        iVoiceChatCallback?.onIntent(voiceChatIntent, dialogId, text)
                      }
                    }

                    else -> {}
                  }
                }
              }

              600001 -> {
                // Code 600001 carries the TTS sample rate; a rate of zero or less is ignored.
                val ttsSampleRate = Gson().fromJson(text, TtsSampleRate::class.java)
                if (ttsSampleRate != null && ttsSampleRate.getPlayAudioSampleRate() > 0) {
                  val did = ttsSampleRate.dialogId
                  val rate = ttsSampleRate.getPlayAudioSampleRate()
                  // Locks the listener object, the same lock the binary handler takes to read the
                  // cache.
                  synchronized(this) {
                    // A new request id clears every cached rate first. For example, rates for
                    // dialogs 3 and 4 under request A are dropped when a rate for request B
                    // arrives.
                    if (!TextUtils.equals(currentRequestId, ttsSampleRate.getRequestId())) {
                      currentRequestId = ttsSampleRate.getRequestId()
                      sampleRateCache.clear()
                    }
                    sampleRateCache[did] = rate
                  }
                  iVoiceChatCallback?.onTtsSampleRate(did, rate)
                }
              }

              // When a format is set, code 6103 clears isStart, so further audio is dropped until
              // start is called again.
              6103 -> {
                SobLog.d(TAG, "restart $format")
                if (TextUtils.isEmpty(format)) {
                  SobLog.d(TAG, "format is null , return")
                  return@execute
                }
                isStart = false
              }

              // Code 6400 is reported with the server's message; 7999 and 20000 are not reported
              // to the callback.
              6400 -> {
                SobLog.d(TAG, "识别错误：" + jsonObject.getString("msg"))
                iVoiceChatCallback?.onError(
                  jsonObject.getInt("code"), jsonObject.getString(
                    "msg"
                  )
                )
              }

              7999 -> {
                SobLog.d(TAG, "7999，屏蔽")
              }

              20000 -> {}

              else -> iVoiceChatCallback?.onError(
                jsonObject.getInt("code"), jsonObject.getString(
                "msg"
              )
              )
            }

          } catch (e: JSONException) {
            // Parse errors end this frame with onError(-1002) and skip the "over" log.
            e.printStackTrace()
            iVoiceChatCallback?.onError(-1002, "Received JSONException")
            SobLog.d(TAG, "Received JSONException " + e.message)
            return@execute
          }
          SobLog.d(TAG, "Received JSON over ")
        }
      }

      // Binary frames are TTS audio, decoded on their own executor so audio is not delayed by text
      // processing.
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // TTS 音频数据在单独的线程中处理
        getOrCreateTtsExecutor().execute {
          // 在字节操作前缓存数据
          val data = bytes.toByteArray()
          // Frames that arrive after an interrupt, or when no callback is set, are dropped
          // unparsed.
          if (!interrupt && iVoiceChatCallback != null) {
            val dialogIdB = ByteArray(4)
            val indexB = ByteArray(4)
            val tsicB = ByteArray(8)
            // Assumes each frame has at least 16 bytes: a 16-byte header, then audio. A 336-byte
            // frame gives 320 audio bytes.
            val audioB = ByteArray(data.size - 16)
            SobLog.d(
              TAG,
              "Received message: audio--dialogIdB--${ByteTools.byteArrToHex(dialogIdB)}" +
                "-indexB-${ByteTools.byteArrToHex(indexB)}--${data.size}--" +
                "${data.size - 16}"
            )
            // The header holds the dialog id in bytes 0–3 and the packet index in bytes 4–7, both
            // little-endian, followed by 8 more bytes in 8–15.
            System.arraycopy(data, 0, dialogIdB, 0, 4)
            System.arraycopy(data, 4, indexB, 0, 4)
            System.arraycopy(data, 8, tsicB, 0, 8)
            System.arraycopy(data, 16, audioB, 0, data.size - 16)
            val dialogId = ByteTools.little_bytesToInt(dialogIdB)
            val index = ByteTools.little_bytesToInt(indexB)
            // The end-of-speech check only adds a log line; the packet is delivered the same way
            // either way.
            val isTtsLastPackage = DataUtils.isTtsLastPackage(audioB)
            if (isTtsLastPackage) {
              LogHelper.logWithIndex("检测到语音传输结束标志 | dialogId = ", dialogId, TAG)
            }
            SobLog.d(
              TAG, "onMessage tts: dialogId = " + dialogId + ", index = " + index +
                ", tts length = " + audioB.size + ", isTtsLastPackage = " + isTtsLastPackage
            )
            // Frames for any dialog other than the one last started are dropped.
            if (dialogId == this@MultiModalChatWs.dialogId) {
              val sampleRate = synchronized(this) {
                // Falls back to 16000 when no 600001 frame has given a rate for this dialog.
                sampleRateCache[dialogId] ?: 16000
              }
              iVoiceChatCallback?.onSpeech(index, dialogId, sampleRate, audioB)
            }
          }
        }
      }

      // Marks the socket as not open and stops heartbeats, but leaves ws set; onClosed clears it.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        SobLog.d(TAG, "onClosing.." + code + ", reason = " + reason)
        synchronized(mLock) {
          isOpen = false
          isConnecting = false
        }
        mHandler.removeMessages(MSG_HEART)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        SobLog.d(TAG, "Connection closed: " + code + ", reason--" + reason)
        val wasCurrent: Boolean
        synchronized(mLock) {
          // Compared before ws is cleared; a socket already replaced or nulled by close reports
          // false here.
          wasCurrent = ws === webSocket
          isOpen = false
          isStart = false
          isConnecting = false
          ws = null
        }
        mHandler.removeMessages(MSG_HEART)
        // 1001, or a socket that is no longer current, skips the retry; any other close code
        // schedules initWs after 2000 ms, reusing the stored auth info.
        if (code != 1001 && wasCurrent) {
          mHandler.removeMessages(MSG_RECONNECT)
          mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 2000)
        }
      }

      // Unlike onClosed, this posts no MSG_RECONNECT; a new connection starts on the next sendText
      // or sendBinary that finds the socket closed.
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        SobLog.d(TAG, "Error connecting to the server: $t")
        // The failure and any HTTP response are passed to AuthInfoManager before state is reset,
        // so it can act on an auth rejection.
        AuthInfoManager.handleUnauthorized(appContext, myAuthInfoRes, t, response)
        synchronized(mLock) {
          isOpen = false
          isStart = false
          isConnecting = false
          ws = null
        }
        mHandler.removeMessages(MSG_HEART)
        // Failures are reported with code -1001, while parse and token errors use -1002.
        iVoiceChatCallback?.onError(-1001, t.toString())
        ws = null
      }
    })
  }

  /**
   * Audio sent before start, or after stop or interrupt, is dropped.
   */
  fun fireAudioData(bytes: ByteArray) {
    LogFormatter.logFormatted(
      StringBuilder("(fireAudioData) isOpen = ").append(isOpen).append(", isStart = ")
        .append(isStart).append(", length = "), bytes.size, TAG
    )
    if (!isStart) {
      return
    }
    // The accumulator repacks the raw bytes and calls sendBinary for each packet it emits.
    audioPacketAccumulator.append(bytes) { packet -> sendBinary(packet) }
  }

  /**
   * Refused while a dialog is started; otherwise the callback is kept until a speakerList frame
   * arrives.
   */
  fun getSpeakerList(callback: ISpeakerListCallback?) {
    if (isStart) {
      SobLog.d(TAG, "is starting")
      return
    }
    mISpeakerListCallback = callback
    val vcRequest = VcRequest()
    vcRequest.type = "speakerList"
    val json = Gson().toJson(vcRequest)
    TaggedLogger.log("getSpeakerList--", json, TAG)
    sendText(json)
  }

  fun setVcSpeaker(speaker: VcSpeaker?) {
    SobLog.d(TAG, "setVcSpeaker--" + Gson().toJson(speaker))
    this.speaker = speaker
    // A new speaker always gets a new contextId taken from the NTP-adjusted time, so the next
    // start opens a fresh context.
    this.contextId = NtpTimeSync.getAdjustedTime().toString() + ""
    DebugLogger.log(StringBuilder("contextId reset to ==> "), this.contextId, TAG)
  }

  fun setMultiMode(mode: Boolean) {
    multiMode = mode
  }

  @JvmOverloads
  fun start(dialogId: Int, format: String?, codec: String?, inputSize: Int, outSize: Int, config: VoiceChatStartConfig? = VoiceChatStartConfig(), isNeedTts: Boolean = true) {
      val vcConfig = config ?: VoiceChatStartConfig()
      if (isStart) {
          SobLog.d(TAG, "is starting")
          return
      }
      // Ends any previous dialog first; if a start was ever sent, this sends an interrupt request
      // and sets the interrupt flag, which this method clears again below.
      interrupt()
      iVoiceChatCallback?.onStateChange(dialogId, "start")
      // Keeps the existing contextId across dialogs; only the first start, or one after
      // setVcSpeaker, gets a new value.
      if (TextUtils.isEmpty(contextId)) {
          contextId = NtpTimeSync.getAdjustedTime().toString() + ""
      }

      this.dialogId = dialogId
      this.format = format
      this.codec = codec
      this.inputSize = inputSize
      this.outSize = outSize
      // The accumulator is set for this codec and its packet sizes before isStart lets audio in.
      audioPacketAccumulator.configure(codec, inputSize, outSize)
      this.interrupt = false
      // Set before the start request is queued, so audio fired right after start can be queued
      // behind it while the socket is still connecting.
      isStart = true
      val vcRequest = VcRequest()
      vcRequest.contextId = contextId
      vcRequest.dialogId = dialogId
      vcRequest.type = if (this.multiMode) "multi_start" else "start"
      vcRequest.isTts = isNeedTts
      vcRequest.isDebugEnable = true
      vcRequest.format = format
      vcRequest.codec = codec
      // A language in the config overrides the stored default, which starts as ZH_CN.
      vcRequest.language = (vcConfig.language ?: this.vcLanguage).language
      vcConfig.targetLanguage?.let { vcRequest.targetLanguage = it.language }
      if (vcConfig.promptVars.isNotEmpty()) {
        vcRequest.promptVars = vcConfig.getPromptVars()
      }

      vcConfig.location?.let { vcRequest.location = it }
      vcRequest.endWindowSize = vcConfig.endWindowSize
      // Opus decode details are only sent for opus codec with raw format; other pairs send no
      // extraInfo.
      if ("opus" == codec && "raw" == format) {
          val extraInfo = OpusExtraInfo()
          extraInfo.isDecodeOpus = true
          extraInfo.opusInputPackageSize = inputSize
          extraInfo.opusOutputPackageSize = outSize
          vcRequest.extraInfo = extraInfo
      }
      // Role and speaker id are only added when setVcSpeaker provided non-empty values.
      if (!TextUtils.isEmpty(speaker?.role)) {
          vcRequest.role = speaker?.role
      }
      if (!TextUtils.isEmpty(speaker?.id)) {
          vcRequest.ttsSpeakerId = speaker?.id
      }
      if (!TextUtils.isEmpty(StarburstConfig.customPrompt)) {
          vcRequest.customPrompt = StarburstConfig.customPrompt
      }

      // ttsSpeed 范围: 0.8 - 2.0
      if (ttsSpeed.toDouble() in 0.8..2.0) {
          vcRequest.setTtsSpeed(ttsSpeed)
      }
      startJson = Gson().toJson(vcRequest)
      DebugLogger.log(StringBuilder("startJson--"), startJson, TAG)
      // Clearing pending first drops queued audio from an earlier dialog, so the start request is
      // sent before any audio of this one.
      sendText(startJson, clearPendingBeforeSend = true)
  }

  /**
   * Empties the queue and resets the byte count together so the two stay in step.
   */
  private fun clearPending() {
    synchronized(pendingLock) {
      SobLog.d(TAG, "before size=${pendingQueue.size}, bytes=$pendingBytes")
      pendingQueue.clear()
      pendingBytes = 0L
    }
  }

  private fun close() {
    synchronized(mLock) {
      if (ws != null) {
        try {
          SobLog.d(TAG, "close WebSocket, isOpen = ${isOpen}")
          // Because ws is set to null here, the later onClosed for this socket sees a stale socket
          // and schedules no reconnect.
          ws!!.close(1000, "normal close")
        } catch (e: Exception) {
          SobLog.d(TAG, "close WebSocket failed: ${e.message}")
        } finally {
          ws = null
          isOpen = false
        }
      } else {
        SobLog.d(TAG, "close: ws already null or closed")
      }
    }
  }

  // Pending message queue with batched flush
  sealed class PendingMsg {
    /**
     * Text and binary entries are kept apart so the flush knows which send overload to use.
     */
    data class Text(val s: String) : PendingMsg()
    data class Binary(val b: ByteArray) : PendingMsg()
  }

  private val pendingLock = Any()
  private val pendingQueue = ArrayDeque<PendingMsg>()
  private var pendingBytes = 0L
  /**
   * The queue is capped at 5 MiB of payload, counted as UTF-8 bytes for text and array length for
   * binary.
   */
  private val MAX_PENDING_BYTES = 5L * 1024 * 1024
  /**
   * Together with the 100 ms delay, a queue of 12 messages goes out as 5, 5 and 2, at 0, 100 and
   * 200 ms.
   */
  private val BATCH_SIZE = 5 // 每次最多发送的消息数
  private val BATCH_DELAY_MS = 100L
  /**
   * At most one flush chain is active at a time; it is cleared when the queue empties or the
   * socket turns out to be closed.
   */
  @Volatile private var flushScheduled = false

  private fun sizeOf(m: PendingMsg): Int {
    return when (m) {
      is PendingMsg.Text -> m.s.toByteArray(Charsets.UTF_8).size
      is PendingMsg.Binary -> m.b.size
    }
  }

  /**
   * Calls scheduleFlush after every successful enqueue, even while offline; that flush then only
   * clears the flag.
   */
  private fun enqueue(msg: PendingMsg, asFirst: Boolean = false, clearBeforeEnqueue: Boolean = false) {
    synchronized(pendingLock) {
      if (clearBeforeEnqueue) {
        // 确保 start 消息是唯一待发送的消息
        pendingQueue.clear()
        pendingBytes = 0L
      }
      val size = sizeOf(msg).toLong()
      // A single message larger than the cap is dropped and leaves the queue unchanged.
      if (size > MAX_PENDING_BYTES) {
        // Single message too large, drop it
        SobLog.d(TAG, "enqueue drop: single msg too large, size=$size")
        return
      }
      // Remove old messages to maintain capacity
      while (pendingBytes + size > MAX_PENDING_BYTES && pendingQueue.isNotEmpty()) {
        // The oldest entries are dropped first. With 4.5 MiB queued and a 1 MiB message arriving,
        // entries are removed from the head until at most 4 MiB remain.
        val old = pendingQueue.removeFirst()
        pendingBytes -= sizeOf(old).toLong()
      }
      // Start requests use asFirst together with the clear, so they end up as the only entry in
      // the queue.
      if (asFirst) {
        pendingQueue.addFirst(msg)
      } else {
        pendingQueue.addLast(msg)
      }
      pendingBytes += size
    }
    scheduleFlush()
  }

  /**
   * The flag is checked and set under pendingLock, so concurrent callers post only one flush.
   */
  private fun scheduleFlush() {
    synchronized(pendingLock) {
      if (flushScheduled) return
      flushScheduled = true
    }
    mHandler.post { flushPendingBatched() }
  }

  /**
   * Reads the socket under mLock but sends without holding it; messages stay queued while the
   * socket is closed until onOpen calls scheduleFlush.
   */
  private fun flushPendingBatched() {
    val currentWs: WebSocket?
    val open: Boolean
    synchronized(mLock) {
      currentWs = ws
      open = isOpen && currentWs != null
    }
    // Clearing the flag while the queue is kept lets the next scheduleFlush start again.
    if (!open) {
      synchronized(pendingLock) {
        flushScheduled = false
      }
      return
    }

    // Send up to BATCH_SIZE messages, taking each one from the queue under the lock
    for (i in 0 until BATCH_SIZE) {
      // Each message is taken under pendingLock one at a time, so enqueues can run between sends.
      val msg = synchronized(pendingLock) {
        if (pendingQueue.isNotEmpty()) {
          val m = pendingQueue.removeFirst()
          pendingBytes -= sizeOf(m).toLong()
          m
        } else null
      }
      if (msg == null) break
      when (msg) {
        is PendingMsg.Text -> currentWs?.send(msg.s)
        is PendingMsg.Binary -> currentWs?.send(msg.b.toByteString())
      }
    }

    // Schedule next flush if more messages
    val hasMore = synchronized(pendingLock) { pendingQueue.isNotEmpty() }
    // The chain keeps flushScheduled set while it re-posts itself, so other scheduleFlush calls
    // add no second chain.
    if (hasMore) {
      mHandler.postDelayed({ flushPendingBatched() }, BATCH_DELAY_MS)
    } else {
      synchronized(pendingLock) { flushScheduled = false }
    }
  }

  /**
   * Null or empty text is ignored.
   */
  private fun sendText(msg: String?, clearPendingBeforeSend: Boolean = false) {
    if (msg.isNullOrEmpty()) return
    synchronized(mLock) {
      // connectWs takes mLock again here; JVM monitors are reentrant, so this does not block.
      if (ws == null || !isOpen) {
        // WS not available, enqueue as text; flush will send when opened
        enqueue(PendingMsg.Text(msg), asFirst = clearPendingBeforeSend, clearBeforeEnqueue = clearPendingBeforeSend)
        connectWs()
        return
      }
      // On an open socket, any still-queued messages are dropped and the start request is sent
      // directly.
      if (clearPendingBeforeSend) {
        // fallback: ensure the message doesn't carry any stale pending audio
        SobLog.d(TAG, "enqueue startJson, afterClear size=${pendingQueue.size}")
        clearPending()
      }
      // Sent under mLock, so close cannot clear ws between the check and the send.
      ws?.send(msg)
    }
  }

  private fun sendBinary(bytes: ByteArray?) {
    if (bytes == null || bytes.isEmpty()) return
    // The copy is what gets queued or sent, so later changes to the caller's array don't reach the
    // socket.
    val copy = bytes.copyOf()

    val currentWs: WebSocket?
    synchronized(mLock) {
      currentWs = ws
      if (!isOpen || currentWs == null) {
        // WS not available, need to buffer and reconnect
        if (!isStart) {
          SobLog.d(TAG, "isStart is false, return")
          return
        }
        enqueue(PendingMsg.Binary(copy))
        connectWs()
        return
      }
    }

    // Send without holding the lock
    currentWs?.send(copy.toByteString())
  }

  /**
   * Public, so callers can connect before their first send; it does nothing when already open or
   * connecting.
   */
  fun connectWs() {
    SobLog.d(TAG, "connectWs isOpen = ${isOpen} , isconnecting = ${isConnecting}")
    synchronized(mLock) {
      if (isOpen) return
      if (isConnecting) return
      isConnecting = true
    }

    SobLog.d(TAG, "getAuthInfo!!!")
    // The auth info is loaded first, and initWs only runs from the success callback.
    AuthInfoManager.getAuthInfo(appContext, object : IAuthInfoGetCallback {
        override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
          SobLog.d(TAG, "AuthInfoManager.getAuthInfo onAuthInfoLoad... ")
          myAuthInfoRes = authInfoRes
          mHandler.removeMessages(MSG_RECONNECT)
          initWs()
        }

        // Clears the connecting flag so a later send can try again, then reports -1002.
        override fun onLoadFailed() {
          synchronized(mLock) {
            isConnecting = false
          }
          iVoiceChatCallback?.onError(-1002, "get token error!")
        }
      })
  }

  /**
   * Unlike fireAudioData, this skips the accumulator and sends each chunk as it is.
   */
  fun fireData(bytes: ByteArray) {
    SobLog.d(TAG, "(fireData) isOpen = $isOpen isStart = $isStart")
    if (!isStart) return
    sendBinary(bytes)
  }

  fun interrupt() {
    SobLog.d(TAG, "interrupt")
    // If no start has ever been sent, only the accumulator is reset and nothing goes to the
    // server.
    if (TextUtils.isEmpty(startJson)) {
      audioPacketAccumulator.reset()
      return
    }
    audioPacketAccumulator.reset()
    // Clearing isStart before the request is queued stops further audio from being sent or queued
    // after the interrupt.
    isStart = false
    iVoiceChatCallback?.onStateChange(dialogId, "interrupt")
    // Incoming TTS frames are dropped from here until the next start.
    this.interrupt = true
    val vcRequest = VcRequest()
    vcRequest.type = "interrupt"
    vcRequest.dialogId = dialogId
    val json = Gson().toJson(vcRequest)
    SobLog.d(TAG, "interrupt--$stop")
    sendText(json)
  }

  fun isOpen(): Boolean {
    return isOpen
  }

  /**
   * The executors are shut down here, but getOrCreateMessageExecutor and getOrCreateTtsExecutor
   * make new ones if frames arrive later.
   */
  fun release() {
    messageExecutor?.shutdown()
    ttsExecutor?.shutdown()
    iVoiceChatCallback = null
    audioPacketAccumulator.reset()
    clearPending()
    // Closes with code 1000 and clears ws, so onClosed schedules no reconnect.
    close()
  }

  /**
   * Does nothing unless a dialog is started, so a second stop sends no extra request.
   */
  fun stop() {
    if (!isStart) {
      SobLog.d(TAG, "is not starting")
      return
    }
    // Flushed while isStart is still true, because sendBinary drops offline audio once isStart is
    // false; leftover audio is therefore sent or queued before the stop request.
    audioPacketAccumulator.flush { packet -> sendBinary(packet) }
    isStart = false
    iVoiceChatCallback?.onStateChange(dialogId, "stop")
    val vcRequest = VcRequest()
    vcRequest.type = "stop"
    vcRequest.dialogId = dialogId
    val json = Gson().toJson(vcRequest)
    LogFormatter.logFormatted(StringBuilder("stop--").append(json).append(" dialogid--"), dialogId, TAG)
    sendText(json)
  }

  fun setVoiceChatCallback(callback: IVoiceChatCallback?) {
    iVoiceChatCallback = callback
  }

  /**
   * Any value is stored, but start only sends it when it lies between 0.8 and 2.0.
   */
  fun setTtsSpeed(speed: Float) {
    this.ttsSpeed = speed
  }

  @Synchronized
  private fun getOrCreateMessageExecutor(): ExecutorService {
    val currentExecutor = messageExecutor
    // A shut-down or missing executor is replaced, so frames that arrive after release are still
    // processed.
    if (currentExecutor == null || currentExecutor.isShutdown || currentExecutor.isTerminated) {
      val newExecutor = Executors.newSingleThreadExecutor()
      messageExecutor = newExecutor
      return newExecutor
    }
    return currentExecutor
  }

  @Synchronized
  private fun getOrCreateTtsExecutor(): ExecutorService {
    val currentExecutor = ttsExecutor
    if (currentExecutor == null || currentExecutor.isShutdown || currentExecutor.isTerminated) {
      val newExecutor = Executors.newSingleThreadExecutor()
      ttsExecutor = newExecutor
      return newExecutor
    }
    return currentExecutor
  }

  // Keeps the sample rates of at most the two most recently added dialogs
  private val sampleRateCache = object : LinkedHashMap<Int, Int>() {
    // Evicts in insertion order once a third dialog is added. With dialogs 5 and 6 cached, putting
    // 7 removes 5; putting 6 again does not move it.
    override fun removeEldestEntry(eldest: Map.Entry<Int, Int>): Boolean = size > 2
  }
}

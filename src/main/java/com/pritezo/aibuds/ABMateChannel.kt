/*
 * Connects a Flutter engine to an AB Mate earphone or glasses device in two directions. Dart
 * method calls arrive in registerMethod, which reads the arguments, calls the manager, SDK or
 * connector held by MyApplication, and answers through the MethodChannel result or, for some
 * calls, through a stored event sink. registerChannel opens one EventChannel per device value and
 * forwards LiveData values, Rx streams or held sinks to Dart, often as Gson JSON strings. One
 * ABMateChannel exists per FlutterEngine through the companion holder, and destroy tears down the
 * Rx subscriptions, the forever-observer, the helper managers and the stored sinks. Event streams
 * exist only after registerChannel has run, and calls that reply through a stored sink deliver
 * nothing until Dart listens on that stream.
 */
package com.pritezo.aibuds

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.alibaba.fastjson.JSONObject
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import com.google.gson.Gson
import com.pritezo.aibuds.earphone.CaptureConstraintsManager
import com.pritezo.aibuds.earphone.MediaDownloadMethodHandler
import com.pritezo.aibuds.earphone.PresetEqSetting
import com.pritezo.aibuds.model.DebugInfo
import com.pritezo.aibuds.model.ScreenConfig
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.abmate.apis.WifiP2pHelper
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BondProfileHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeoutException

/**
 * Flutter bridge for AB Mate devices: handles method calls and registers the event channels.
 * One instance per FlutterEngine, destroyed together with it through ScopedChannelInstance.
 */
class ABMateChannel private constructor(private val flutterEngine: FlutterEngine, internal val context: Context) {
    /**
     * Sinks captured in onListen of the workMode, equalizer, camera OTA and RTSP streams.
     * setWorkMode, setEqualizer, startQZOta and fetchRtspUrl push their outcomes into these sinks.
     * While a sink is null, its events are dropped.
     */
    private var workModeEvent: EventChannel.EventSink? = null
    private var eqSettingEvent: EventChannel.EventSink? = null
    private var cameraOtaEvent: EventChannel.EventSink? = null
    private var rtspUrlSink: EventChannel.EventSink? = null
    /**
     * Holds the current RTSP URL subscription. fetchRtspUrl replaces it, and cancelFetchRtspUrl
     * and destroy dispose it, so at most one fetch is live at a time.
     */
    private var rtspDisposable: Disposable? = null
    /**
     * Obtained from the helper's getInstance with this context; its observeWifiP2pEnabled stream
     * feeds the systemWifiP2PState channel.
     */
    private val wifiP2pHelper = WifiP2pHelper.getInstance(context)
    /**
     * The Wi-Fi P2P, capture-constraint and connector-state subscriptions are held here so that
     * onCancel and destroy can dispose them.
     */
    private var wifiP2pStateDisposable: Disposable? = null
    private var captureConstraintsDisposable: Disposable? = null
    private var connectorStateDisposable: Disposable? = null
    /**
     * Kept because glassPicPath is observed with observeForever, which no lifecycle ends. The
     * exact same instance must be handed to removeObserver on re-listen, in onCancel and in
     * destroy.
     */
    private var glassPicPathObserver: Observer<Any?>? = null
    /**
     * Coroutine scope for eisVideo work. SupervisorJob keeps one failed job from cancelling its
     * siblings. Main.immediate runs the launched block at once when the caller is already on the
     * main thread, instead of posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    companion object {
        // Holds one channel per FlutterEngine. onRelease is supplied so the holder can run destroy
        // on an instance it releases.
        private val instanceHolder: ScopedChannelInstance<ABMateChannel, FlutterEngine> = ScopedChannelInstance(
            onRelease = { it.destroy() }
        )

        // Returns the holder's channel for this engine, passing it a factory that builds a new
        // channel bound to this engine and context.
        fun getInstance(flutterEngine: FlutterEngine, context: Context): ABMateChannel {
            return instanceHolder.get(flutterEngine) { ABMateChannel(flutterEngine, context) }
        }

        // Delegates to the holder's clear; destroy is reached from the holder only through the
        // onRelease callback given above.
        fun clearInstance() {
            instanceHolder.clear()
        }
    }

    /**
     * Shared Gson instance. It turns power, key settings, storage info, media counts, debug info,
     * picture paths and other values into JSON strings before they cross to Dart.
     */
    internal val gson: Gson = Gson();
    /**
     * Event channel names. Flutter pairs native and Dart streams by exact name, so each string
     * must match the Dart side character for character, mixed case included.
     */
    private val workMode = "com.priteZo.soundBuds/workMode"
    private val eqSetting = "com.priteZo.soundBuds/equalizer"
    private val earPhoneLevel = "com.priteZo.soundBuds/earphoneBattery"
    private val earPhoneKey = "com.priteZo.soundBuds/earphoneKey"
    private val eventChannelEarphoneState = "com.priteZo.soundBuds/earphoneState"
    private val eventEarphoneOTAProgress = "com.priteZo.soundBuds/earphoneOTAProgress"
    private val eventEarphoneOTAError = "com.priteZo.soundBuds/earphoneOTAError"
    private val eventWareHouse = "com.priteZo.soundBuds/wareHouseAddress"
    private val supportCallRecord = "com.priteZo.soundBuds/supportCallRecord"
    private val isSupportVolume = "com.priteZo.soundBuds/isSupportVolume"
    private val currentVolume = "com.priteZo.soundBuds/currentVolume"
    private val currentMediaType = "com.priteZo.soundBuds/currentMediaType"
    private val currentVolumeType = "com.priteZo.soundBuds/currentVolumeType"
    private val eventSupportLanguage = "com.priteZo.soundBuds/supportLanguage"
    private val glassCameraTurnOffState = "com.priteZo.soundBuds/glassCameraTurnOffState"
    private val glassFormatStorageSpace = "com.priteZo.soundBuds/glassFormatStorageSpace"
    private val glassCameraOtaState = "com.priteZo.soundBuds/glassCameraOtaState"
    private val glassMediaCount = "com.priteZo.soundBuds/glassMediaCount"
    private val glassSn = "com.priteZo.soundBuds/glassSn"
    private val videoLimit = "com.priteZo.soundBuds/videoLimit"
    private val audioLimit = "com.priteZo.soundBuds/audioLimit"
    private val isSupportAudio = "com.priteZo.soundBuds/isSupportAudio"
    private val glassModel = "com.priteZo.soundBuds/glassModel"
    private val glassCamera = "com.priteZo.soundBuds/glassCameraState"
    private val currentLanguage = "com.priteZo.soundBuds/deviceCurrentLanguage"
    private val glassPicPath = "com.priteZo.soundBuds/glassPicPath"
    private val glassVersion = "com.priteZo.soundBuds/glassVersion"
    private val glassStorageInfo = "com.priteZo.soundBuds/glassStorageInfo"
    private val androidWifiFileTrans = "com.priteZo.soundBuds/androidWifiFileTrans"
    private val systemWifiP2PState = "com.priteZo.soundBuds/systemWifiP2PState"
    private val bleOTAEvent = "com.priteZo.soundBuds/bleOTA"
    private val glassWorkStateEvent = "com.priteZo.soundBuds/glassWorkState"
    private val callState = "com.priteZo.soundBuds/callState"
    private val detectionStatus = "com.priteZo.soundBuds/detectionStatus"
    private val isSupportDetection = "com.priteZo.soundBuds/isSupportDetection"
    private val isSupportAppList = "com.priteZo.soundBuds/isSupportAppList"
    private val deleteFileResult = "com.priteZo.soundBuds/deleteFileResult"
    private val glassSpeed = "com.priteZo.soundBuds/glassSpeed"
    private val screenConfig = "com.priteZo.soundBuds/screenConfig"
    private val glassResolution = "com.priteZo.soundBuds/glassResolution"
    private val debugInfo = "com.priteZo.soundBuds/debugInfo"
    private val aiChatSupport = "com.priteZo.soundBuds/aiChatSupport"
    private val rtspUrlEvent = "com.priteZo.soundBuds/rtspUrl"
    private val glassAbility = "com.priteZo.soundBuds/glassAbility"
    private val captureConstraints = "com.priteZo.soundBuds/captureConstraints"
    /**
     * Stream handler for the glass version. The lambda reads the repository's glassVersion each
     * time it is invoked, so it sees whichever manager is current. destroy disposes it.
     */
    private val glassVersionHandler = GlassVersionStreamHandler { MyApplication.abMateManager?.repository?.glassVersion }
    /**
     * Started at the top of registerChannel and disposed in destroy; its observeConstraints stream
     * feeds the captureConstraints event channel.
     */
    private val captureConstraintsManager = CaptureConstraintsManager()
    /**
     * Built lazily on first use. That happens either on a download or device-log method call or on
     * a listen on androidWifiFileTrans, which hands it the progress sink.
     */
    private val mediaDownloadHandler by lazy {
        MediaDownloadMethodHandler(context)
    }

    /**
     * Releases subscriptions and event sinks when the FlutterEngine's instance is cleaned up.
     */
    private fun destroy() {
        // Each Rx subscription is disposed and its field nulled, so a later onCancel finds nothing
        // left to dispose.
        wifiP2pStateDisposable?.dispose()
        wifiP2pStateDisposable = null
        rtspDisposable?.dispose(); rtspDisposable = null
        captureConstraintsDisposable?.dispose(); captureConstraintsDisposable = null
        connectorStateDisposable?.dispose(); connectorStateDisposable = null
        // The glassPicPath observer was added with observeForever, so it stays registered until it
        // is removed here.
        glassPicPathObserver?.let { MyApplication.abMateManager?.repository?.glassPicPath?.removeObserver(it) }
        glassPicPathObserver = null
        captureConstraintsManager.dispose()
        glassVersionHandler.dispose()
        // Clearing the stored sinks keeps late callbacks from earlier method calls from writing
        // into the streams of a torn-down engine.
        workModeEvent = null
        eqSettingEvent = null
        cameraOtaEvent = null
        rtspUrlSink = null
    }

    /**
     * Parse the MAC: skips a 1-byte and a 2-byte header field, then XORs the
     * following 6 bytes with 0xAD.
     */
    private fun deobfuscateBtAddress(manufacturerSpecificData: ByteArray): String {
        // Little-endian order affects only the skipped 2-byte field, since the address bytes are
        // read one by one. The array needs at least 9 bytes (1 + 2 + 6); with fewer, get throws
        // BufferUnderflowException.
        val buffer = ByteBuffer.wrap(manufacturerSpecificData).order(ByteOrder.LITTLE_ENDIAN)
        buffer.get()
        buffer.getShort()
        val macBytes = ByteArray(6)
        buffer.get(macBytes)
        // The XOR result is stored back as a signed Byte. For example, an input byte of 0x00
        // becomes 0xAD, which Kotlin holds as -83.
        for (i in 0 until 6) {
            val obfuscatedByte = macBytes[i].toInt()
            macBytes[i] = (obfuscatedByte xor 0xAD).toByte()
        }
        // Formatting a Byte with %02X prints its unsigned 8-bit value. So -83 appears as AD, and
        // each of the six groups is always two uppercase hex digits joined by colons.
        val mac = String.format(
            "%02X:%02X:%02X:%02X:%02X:%02X",
            macBytes[0], macBytes[1], macBytes[2],
            macBytes[3], macBytes[4], macBytes[5]
        )
        return mac
    }

    /**
     * Dispatches one Dart method call by name. Many arguments are forced with !!, so a missing
     * required argument throws a NullPointerException here before anything reaches the manager.
     * When MyApplication.abMateManager is null, the ?. calls do nothing and their callbacks never
     * fire. Failure forms differ by branch: result.error with code -1, success(-1), success(false)
     * or success(0). Dart callers have to read each branch's form separately.
     */
    fun registerMethod(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isTwsConnected" -> { // isTwsConnected
                // Falls back to false when there is no manager, repository or value yet, so Dart
                // always receives a Boolean.
                result.success(MyApplication.abMateManager?.repository?.deviceTwsConnected?.value ?: false)
            }

            "connectEarphone" -> { // connectEarphone
                Log.d("connect----", "connectEarphone")
                // The address comes from the manufacturerSpecificData bytes, which the parser
                // above turns into colon-separated text. A missing argument throws at the !!
                // below.
                val address = call.argument<ByteArray>("manufacturerSpecificData")
                val deviceType = call.argument<String>("deviceType")
                // Connects with AUTO auth mode and the deviceType sent from Dart. Nothing is
                // written to result, so connection progress reaches Dart only through the
                // earphoneState stream.
                MyApplication.wearKit.connector.connect(
                    WKDeviceType.AB_MATE, deobfuscateBtAddress(address!!),
                    AuthMode.AUTO, deviceType, "1234",
                    true, 20, 170.0f, 180.0f
                )
            }

            "isTws" -> { // isTws
                result.success(MyApplication.abMateManager?.repository?.deviceIsTws?.value ?: false)
            }

            "disConnectEarphone" -> { // disConnectEarphone
                // Read before close() so that the bond removal below targets the device that was
                // connected.
                val mDevice: BluetoothDevice? = MyApplication.wearKit.connector.device
                MyApplication.wearKit.connector.close()
                if (mDevice != null) {
                    // onErrorComplete turns a failed unbonding into plain completion, and the bare
                    // subscribe starts the Completable without any handlers.
                    BondProfileHelper.removeBond(context, mDevice)//Clear device (unbound state)
                        .onErrorComplete()
                        .subscribe()
                }
            }

            "setEarOperation" -> { // setEarOperation
                val keyType = call.argument<Int>("keyType")
                val keyFunction = call.argument<Int>("keyFunction")
                // keyType and keyFunction are both forced non-null; the manager's callback value
                // is passed straight back as the result.
                MyApplication.abMateManager?.setEarOperation(keyType!!, keyFunction!!, { setEarOperation ->
                    result.success(setEarOperation)
                })
            }

            "setEqualizer" -> { // setEqualizer
                // mode may arrive from Dart as any Number type, so it is read as Number and
                // narrowed with toInt; gains must be a byte array.
                val mode = call.argument<Number>("mode")!!.toInt()
                val gains = call.argument<ByteArray>("gains")!!
                // The outcome goes to the equalizer event sink, not to result, so Dart sees it
                // only while it listens on that stream.
                MyApplication.abMateManager?.setEqualizer(mode, gains, { setEqualizer ->
                    eqSettingEvent?.success(setEqualizer)
                })
            }

            "getEq" -> { // getEq
                // Only fires the request; this branch writes nothing to result.
                MyApplication.abMateManager?.getEq()
            }

            "getCurrentEqualizer" -> { // getCurrentEqualizer
                // Answers null when no equalizer setting is known yet; otherwise it answers the
                // mode widened to Int.
                result.success(MyApplication.abMateManager?.repository?.deviceEqSetting?.value?.mode?.toInt())
            }

            "getAllEqualizer" -> { // getAllEqualizer
                // The preset list comes from PresetEqSetting and is serialized into one JSON
                // string.
                val allSetting = PresetEqSetting.allPresetEqSettings()
                val jsons = gson.toJson(allSetting)
                result.success(jsons)
            }

            "setSpeechRecognitionMode" -> { // setSpeechRecognitionMode
                val mode = call.argument<Int>("mode")
                // end is always true for this call; only mode comes from Dart, defaulting to 0
                // when absent.
                val end = true
                MyApplication.abMateManager?.setSpeechRecognitionMode(mode ?: 0, end)
            }

            "getOfflineSpeechState" -> { // getOfflineSpeechState
                result.success(MyApplication.abMateManager?.repository?.offlineSpeechState ?: false)
            }

            "earPhoneReset" -> { // earPhoneReset
                // The connector is cleared with clear(true) only after the reset succeeds, and
                // failures of that clear are swallowed by onErrorComplete.
                MyApplication.abMateManager?.earPhoneReset(onSuccess =
                        { _ ->
                            MyApplication.wearKit.connector.clear(true).onErrorComplete().subscribe()
                        })
            }

            "deviceShutDown" -> { // deviceShutDown
                MyApplication.abMateManager?.deviceShutDown()
            }

            "getStorageSpaceInfo" -> { // getStorageSpaceInfo
                // On success Dart gets the space info as a Gson JSON string; on failure it gets a
                // PlatformException with code -1.
                MyApplication.abMateManager?.getStorageSpaceInfo(
                    { spaceInfoMode ->
                        result.success(gson.toJson(spaceInfoMode))
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "getGlassWorkState" -> { // getGlassWorkState
                MyApplication.abMateManager?.getGlassWorkState(
                    { wordState ->
                        result.success(wordState)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "getCoprocessorVersion" -> { // getCoprocessorVersion
                MyApplication.abMateManager?.getCoprocessorVersion(
                    { coprocessorVersion ->
                        result.success(coprocessorVersion)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "controlWordRequest" -> { // controlWordRequest
                val isStart = call.argument<Boolean>("isStart")
                MyApplication.abMateManager?.controlWordRequest(
                    isStart!!, { controlWordRequest ->
                        result.success(controlWordRequest)
                    }
                )
            }

            "getEarphoneVersion" -> { // getEarphoneVersion
                // The firmware version is packed into one Int, one byte per field, starting from
                // the top byte.
                val rawVersion = MyApplication.abMateManager?.repository?.deviceFirmwareVersion?.value
                if (rawVersion == null) {
                    result.success("")
                } else {
                    val major = (rawVersion shr 24) and 0xFF
                    val minor = (rawVersion shr 16) and 0xFF
                    val patch = (rawVersion shr 8) and 0xFF
                    val build = (rawVersion shr 0) and 0xFF
                    val versionString = "$major.$minor.$patch.$build"
                    result.success(versionString)
                }
            }

            "startEarphoneOTA" -> { // startEarphoneOTA
                //Start OTA update
                val filePath: String? = call.argument<String?>("filePath")
                val updateVersion: String? = call.argument<String?>("updateVersion")
                Log.d("startOta", "filePath: $filePath, updateVersion: $updateVersion")
                // The OTA manager receives the current AB Mate manager before each start. Both
                // arguments are forced, so a missing filePath or updateVersion throws before the
                // OTA begins.
                MyApplication.abMateOTAManager?.init(MyApplication.abMateManager)
                MyApplication.abMateOTAManager?.startOta(filePath!!, updateVersion!!)
            }

            "startQZOta" -> { // startQZOta
                val otaUrl = call.argument<String>("otaUrl") ?: ""
                // Progress and errors are delivered on the main thread to the camera OTA sink as
                // JSON strings. result is answered with true right away, before any progress
                // arrives.
                MyApplication.wearKit.otaAbility.ota(File(otaUrl))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { progress ->
                            val json = JSONObject()
                            // Progress 100 is reported as state 3 and any other value as state 1,
                            // always with errorCode 0. For example, progress 42 produces state 1,
                            // progress 42, errorCode 0.
                            if (progress == 100) {
                                json["state"] = 3
                            } else {
                                json["state"] = 1
                            }
                            json["progress"] = progress
                            json["errorCode"] = 0
                            cameraOtaEvent?.success(json.toString())
                        },
                        { error ->
                            val json = JSONObject()
                            // Any failure sends state 255 with progress 0. A TimeoutException maps
                            // to errorCode 3, and every other error maps to 6.
                            json["state"] = 255
                            json["progress"] = 0
                            if (error is TimeoutException) {
                                json["errorCode"] = 3
                            } else {
                                json["errorCode"] = 6
                            }
                            cameraOtaEvent?.success(json.toString())
                        }
                    )
                result.success(true)
            }

            "startOTA" -> { // OTA
            }

            "setWordSpeed" -> { // setWordSpeed
                // speed is forced non-null. A failure is answered as success(-1) rather than as a
                // PlatformException, and queryWordSpeed below uses the same convention.
                val speed = call.argument<Int>("speed")
                MyApplication.abMateManager?.setWordSpeedRequest(
                    speed!!, { wordSpeed ->
                        result.success(wordSpeed)
                    }, {
                        result.success(-1)
                    }
                )
            }

            "queryWordSpeed" -> { // queryWordSpeed
                MyApplication.abMateManager?.queryWordSpeedRequest(
                    { wordSpeed ->
                        result.success(wordSpeed)
                    }, {
                        result.success(-1)
                    }
                )
            }

            "setDetection" -> { // setDetection
                val isOpen = call.argument<Boolean>("isOpen")
                // Answers true on success and false on failure, never an error.
                MyApplication.abMateManager?.setDetection(isOpen!!,
                    { result.success(true) }, {
                        result.success(false)
                    })
            }

            "setEarphoneMode" -> { // setEarphoneMode
                // Only sends the request; mode is read as Number and narrowed, and a missing mode
                // throws.
                MyApplication.abMateManager?.setEarphoneMode(call.argument<Number>("mode")!!.toInt())
            }

            "retryAuth" -> { // retryAuth
                MyApplication.abMateManager?.retryAuthenticate(1)
            }

            "getCameraInfo" -> { // getCameraInfo
                MyApplication.abMateManager?.getCameraInfo(
                    { cameraStateValue ->
                        result.success(cameraStateValue)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "turnOnCamera" -> { // turnOnCamera
                // A missing mode defaults to 0; failure is answered with error code -1.
                val mode = call.argument<Int>("mode") ?: 0
                MyApplication.abMateManager?.turnOnCamera(
                    mode,
                    { turnOnCamera ->
                        result.success(turnOnCamera)
                    }, {
                        result.error("-1", null, null)
                    })
            }

            "turnOffCamera" -> { // turnOffCamera
                MyApplication.abMateManager?.turnOffCamera(
                    { turnOffCamera ->
                        result.success(turnOffCamera)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "setGlassResolution" -> { // setGlassResolution
                val mode = call.argument<Int>("mode") ?: 0
                MyApplication.abMateManager?.setGlassResolution(
                    mode, { setGlassResolution ->
                        result.success(setGlassResolution)
                    })
            }

            "sendWordRequest" -> { // sendWordRequest
                // word is declared nullable but forced non-null below, so a missing word throws
                // here.
                val word: String? = call.argument<String>("word")
                MyApplication.abMateManager?.sendWordRequest(
                    word!!, { sendWordRequest ->
                        result.success(sendWordRequest)
                    })
            }

            "setTranslateMode" -> { // setTranslateMode
                val mode = call.argument<Number>("mode")!!.toInt()
                // A failure is answered as success(0).
                MyApplication.abMateManager?.setTranslateMode(mode,
                    { setTranslateMode ->
                        result.success(setTranslateMode)
                    }, {
                        result.success(0)
                    }
                )
            }

            "deleteGlassFile" -> { // deleteGlassFile
                // A missing fileName is passed on as an empty string; a failed delete answers -1
                // through success.
                val file = call.argument<String>("fileName") ?: ""
                MyApplication.abMateManager?.deleteGlassFile(
                    file,
                    { result.success(it) }, {
                        result.success(-1)
                    })
            }

            "setGlassVolume" -> { // setGlassVolume
                // Both mode and volume are required; the reply is true or false, never an error.
                val mode = call.argument<Int>("mode")
                val volume = call.argument<Int>("volume")
                MyApplication.abMateManager?.setGlassVolume(
                    mode!!, volume!!,
                    {
                        result.success(true)
                    }, {
                        result.success(false)
                    }
                )
            }

            "formatStorageSpace" -> { // formatStorageSpace
                MyApplication.abMateManager?.formatStorageSpace(
                    { formatStorageSpace ->
                        result.success(formatStorageSpace)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "getMediaFileCount" -> { // getMediaFileCount
                Log.d("abMateChannel-----", "111111111")
                MyApplication.abMateManager?.getMediaFileCount(
                    { mediaFileCount ->
                        result.success(mediaFileCount)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "setWorkMode" -> { // setWorkMode
                // As with setEqualizer, the reply goes to the workMode event sink, not to result.
                MyApplication.abMateManager?.setWorkMode(call.argument<Number>("mode")!!.toInt(),
                    { setWorkMode ->
                        workModeEvent?.success(setWorkMode)
                    }
                )
            }

            "getWorkMode" -> { // getWorkMode
                // Answers null while the work mode is unknown; otherwise the mode widened to Int.
                result.success(MyApplication.abMateManager?.repository?.deviceWorkMode?.value?.toInt())
            }

            "startVideoRecording" -> { // startVideoRecording
                MyApplication.abMateManager?.startVideoRecording(
                    { videoRecording ->
                        result.success(videoRecording)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "startAudioRecording" -> { // startAudioRecording
                MyApplication.abMateManager?.startAudioRecording(
                    { startAudioRecording ->
                        result.success(startAudioRecording)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "startCameraStreaming" -> { // startCameraStreaming
                MyApplication.abMateManager?.startCameraStreaming(
                    { startCameraStreaming ->
                        result.success(startCameraStreaming)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "setLimitTime" -> { // setLimitTime
                // Both type and time are required; the reply is true or false.
                val type = call.argument<Int>("type")
                val time = call.argument<Int>("time")
                MyApplication.abMateManager?.setLimitTime(
                    type!!, time!!,
                    { result.success(true) }, {
                        result.success(false)
                    }
                )
            }

            "switchScreen" -> { // switchScreen
                val mode = call.argument<Int>("mode") ?: 0
                MyApplication.abMateManager?.switchScreen(
                    mode,
                    { setImage ->
                        result.success(setImage)
                    })
            }
            "setAbMateLanguage" -> { // setAbMateLanguage
                val languageCode = call.argument<Int>("languageCode")
                // languageCode is forced non-null; the manager's callback value is passed back
                // unchanged.
                MyApplication.abMateManager?.setAbMateLanguage(languageCode!!
                ) { setDeviceLanguage ->
                    result.success(setDeviceLanguage)
                }
            }

            "findEarPhone" -> { // findEarPhone
                // The argument named "mode" carries the find type for both the start and the stop
                // call.
                val findType = call.argument<Int>("mode")
                MyApplication.abMateManager?.findEarPhone(findType!!)
            }

            "stopFindEarPhone" -> { // stopFindEarPhone
                val findType = call.argument<Int>("mode")
                MyApplication.abMateManager?.stopFindEarPhone(findType!!)
            }

            "setGlassTime" -> { // setGlassTime
                MyApplication.abMateManager?.setGlassTime(
                    { glassTime ->
                        result.success(glassTime)
                    },
                    {
                        result.error("-1", null, null)
                    })
            }

            "eisVideo" -> { // eisVideo
                // result.error returns Unit, so this elvis branch reports the missing argument and
                // returns from registerMethod in a single step.
                val inputPath = call.argument<String>("inputPath")
                        ?: return result.error("ARG", "inputPath required", null)
                // Runs on the main-bound scope. result is handed to processEisVideo, and this
                // branch does not answer it itself.
                scope.launch { processEisVideo(result, this@ABMateChannel, inputPath) }
            }

            "getCurrentAnc" -> { // getCurrentAnc
                result.success(MyApplication.abMateManager?.repository?.deviceAncMode?.value?.toInt())
            }

            "isWifiEnabled" -> { // isWifiEnabled
                // Delegates to isWifiEnabled, which yields false on any failure.
                result.success(isWifiEnabled())
            }

            "startRtspPlayer" -> { // startRtspPlayer
                val rtspUrl = call.argument<String>("url")
                // A null URL and an empty URL are both rejected with INVALID_URL.
                if (rtspUrl.isNullOrEmpty()) {
                    result.error("INVALID_URL", "RTSP URL is empty", null)
                } else {
                    // Launch full-screen RTSP player activity
                    val context = this.context
                    val intent = Intent(context, RtspPlayerActivity::class.java)
                    intent.putExtra("rtsp_url", rtspUrl)
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the stored context
                    // is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    result.success(true)
                }
            }

            "fetchRtspUrl" -> { // fetchRtspUrl
                // rawSDK goes through a safe cast. When it is not an AbMateSDK, or the device
                // lacks support, the error goes to the RTSP sink and result still answers null.
                val sdk = MyApplication.wearKit.rawSDK as? AbMateSDK
                if (sdk == null) {
                    rtspUrlSink?.error("SDK", "AbMateSDK unavailable", null)
                    result.success(null)
                    return
                }
                if (!sdk.fileAbility.compat.isSupport) {
                    rtspUrlSink?.error("UNSUPPORTED", "Device does not support RTSP", null)
                    result.success(null)
                    return
                }
                // Any earlier fetch is disposed first, so only the newest fetch can deliver a URL
                // or error to the sink.
                rtspDisposable?.dispose()
                rtspDisposable = sdk.fileAbility.rtsp()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { url ->
                            Log.d("ABMateChannel", "fetchRtspUrl success: $url")
                            rtspUrlSink?.success(url)
                        },
                        { error ->
                            Log.e("ABMateChannel", "fetchRtspUrl error: ${error.message}")
                            // Errors are sorted by type into the code sent on the sink. For
                            // example, a SecurityException reaches Dart with code
                            // PERMISSION_DENIED and the exception message.
                            val code = when (error) {
                                is WKUnsupportedException -> "UNSUPPORTED"
                                is SecurityException -> "PERMISSION_DENIED"
                                else -> "RTSP_ERROR"
                            }
                            rtspUrlSink?.error(code, error.message, null)
                        }
                    )
                result.success(null) // async result delivered via EventChannel
            }

            "cancelFetchRtspUrl" -> { // cancelFetchRtspUrl
                // Disposing stops a pending URL or error from reaching the sink. When nothing is
                // pending, this branch only answers null.
                rtspDisposable?.dispose()
                rtspDisposable = null
                result.success(null)
            }

            "isSupportDeviceLog", "pullDeviceLog", "cancelAndroidDownload", "androidDownloadMediaFiles" -> {
                // These four method names are passed whole, together with result, to the download
                // handler.
                mediaDownloadHandler.handleMethodCall(call, result)
            }

            "checkWifiP2PState" -> {
                // Answers asynchronously. On Android Q and later, the reply comes from a system
                // callback on the main thread.
                checkP2pStatus { enabled ->
                    result.success(enabled)
                }
            }

            "getAbMatePower" -> { // getAbMatePower
                // Power is serialized with Gson; a failure yields error code -1.
                MyApplication.abMateManager?.requirePower(
                    onSuccess = { devicePower ->
                        val jsons = gson.toJson(devicePower)
                        result.success(jsons)
                    },
                    onError = {
                        result.error("-1", null, null)
                    }
                )
            }

            "requireCallState" -> { // requireCallState
                // Sends the query and answers null at once; the call state itself is not returned
                // on this call.
                MyApplication.abMateManager?.requireCallState()
                result.success(null)
            }

            "requireMediaType" -> { // requireMediaType
                MyApplication.abMateManager?.requireMediaType()
                result.success(null)
            }

            "sendCamera" -> { // sendCamera
                val mode = call.argument<Int>("mode")
                if (mode != null) {
                    MyApplication.abMateManager?.sendCamera(mode.toInt())
                }
            }

            "requestScreenConfig" -> { // requestScreenConfig
                // Sends a DeviceInfoRequest built with the byte value -102 and answers null
                // immediately, without waiting for any device reply.
                MyApplication.abMateManager?.repository?.deviceCommManager?.sendRequest(DeviceInfoRequest((-102).toByte()))
                result.success(null)
            }

            "startXmly" -> { // startXmly
                XmlySdkHelper.startXmly(context)
            }

            else -> {
                // Unknown method names return without touching result.
                return
            }
        }
    }

    /**
     * Reports through a callback whether Wi-Fi Direct is enabled. A P2P channel is opened just for
     * this check. On Android Q and later the answer comes from requestP2pState, which closes the
     * channel in its callback. Earlier versions read the wifi_p2p_enabled global setting, where 1
     * means enabled and a missing entry counts as 0. When there is no manager or channel, the
     * answer is false.
     */
    private fun checkP2pStatus(result: (Boolean) -> Unit) {
        val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        // initialize needs a Looper for its callbacks; passing the main looper makes the
        // requestP2pState callback run on the main thread.
        val channel = manager?.initialize(context, context.mainLooper, null)
        if (manager == null || channel == null) {
            result.invoke(false)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                manager.requestP2pState(channel) {
                    channel.close()
                    if (it == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        result.invoke(true)
                    } else {
                        result.invoke(false)
                    }
                }
            } else {
                // Channel.close exists only from API 27 (O_MR1), so on API 26 and below the
                // channel is left open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) channel.close()
                try {
                    // Reading the setting can throw; any exception is logged and reported as
                    // false.
                    result(Settings.Global.getInt(context.contentResolver, "wifi_p2p_enabled", 0) == 1)
                } catch (e: Exception) {
                    Timber.i(e,"WifiP2P Failed to check P2P system setting")
                    result.invoke(false)
                }
            }
        }
    }

    private fun isWifiEnabled(): Boolean {
        return try {
            // The lookup goes through applicationContext. A missing service or any exception
            // yields false.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiManager?.isWifiEnabled ?: false
        } catch (e: Exception) {
            Timber.tag("isWifiEnabled--").e(e.toString())
            false
        }
    }

    /**
     * Maps connector states to the integers Dart receives. The codes are not contiguous (2 and 5
     * are skipped), so they cannot be replaced by the ordinal. The when is an exhaustive
     * expression over the enum, so a new ConnectorState value will not compile until it is mapped
     * here.
     */
    internal fun mapConnectorState(state: ConnectorState): Int {
        return when (state) {
            ConnectorState.DISCONNECTED -> 0
            ConnectorState.PRE_CONNECTING -> 1
            ConnectorState.CONNECTING -> 3
            ConnectorState.PRE_CONNECTED -> 4
            ConnectorState.CONNECTED -> 6
        }
    }

    /**
     * Register listeners.
     */
    fun registerChannel() {
        // The manager is started before its stream is exposed, so the first listener subscribes to
        // a running manager.
        captureConstraintsManager.start()
        EventChannel(flutterEngine.dartExecutor, captureConstraints).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Disposing first means a repeated listen replaces the subscription instead of
                // stacking a second one.
                captureConstraintsDisposable?.dispose()
                captureConstraintsDisposable = captureConstraintsManager.observeConstraints()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        CaptureConstraintsConsumer(events, this@ABMateChannel),
                        CaptureConstraintsErrorConsumer(events)
                    )
            }

            override fun onCancel(arguments: Any?) {
                captureConstraintsDisposable?.dispose()
                captureConstraintsDisposable = null
            }
        })
        EventChannel(flutterEngine.dartExecutor, workMode).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                workModeEvent = events
            }

            override fun onCancel(arguments: Any?) {
                workModeEvent = null
            }
        })
        EventChannel(flutterEngine.dartExecutor, eventChannelEarphoneState).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Log.d("EventChannel", "onListen called, arguments: $arguments")
                // startWithItem emits the current connector state before any change, so a new
                // listener learns the state at once. distinctUntilChanged then drops repeats,
                // including a first update equal to that snapshot. An earlier subscription is
                // disposed first.
                connectorStateDisposable?.dispose()
                connectorStateDisposable = MyApplication.abMateSDK
                    .connector
                    .observeConnectorState()
                    .startWithItem(MyApplication.abMateSDK.connector.connectorState)
                    .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                    .subscribe(ConnectorStateConsumer(this@ABMateChannel, events))
            }

            override fun onCancel(arguments: Any?) {
                Log.d("EventChannel", "onCancel called, arguments: $arguments")
                connectorStateDisposable?.dispose()
                connectorStateDisposable = null
            }
        })
        EventChannel(flutterEngine.dartExecutor, eqSetting).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eqSettingEvent = events
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, earPhoneLevel).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Casting context to LifecycleOwner throws ClassCastException when the context is
                // not one. Otherwise LiveData replays its latest value on observe, delivers only
                // while the owner is active, and removes the observer when the owner is destroyed.
                // The same pattern repeats in most streams below.
                MyApplication.abMateManager?.repository?.devicePower?.observe(context as LifecycleOwner) { power ->
                    if (power != null) {
                        // Null power values are skipped; every other value is sent as JSON.
                        events?.success(gson.toJson(power))
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, earPhoneKey).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.deviceKeySettings?.observe(context as LifecycleOwner) { it ->
                    if (it != null) {
                        events?.success(gson.toJson(it))
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, eventEarphoneOTAProgress).setStreamHandler(OtaProgressStreamHandler())
        EventChannel(flutterEngine.dartExecutor, eventEarphoneOTAError).setStreamHandler(OtaErrorStreamHandler())
        EventChannel(flutterEngine.dartExecutor, eventWareHouse).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.wareHouseAddress?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
                // Among the lifecycle-observed streams, only this one removes its observers on
                // cancel. removeObservers drops every observer the owner has on wareHouseAddress.
                MyApplication.abMateManager?.repository?.wareHouseAddress?.removeObservers(context as LifecycleOwner)
            }
        })
        EventChannel(flutterEngine.dartExecutor, supportCallRecord).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Values are sent without a null check, so a null in the LiveData reaches Dart as
                // null.
                MyApplication.abMateManager?.repository?.supportCallRecord?.observe(context as LifecycleOwner) { value ->
                    events?.success(value)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, isSupportVolume).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.supportGlassVolume?.observe(context as LifecycleOwner) { value ->
                    events?.success(value)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        EventChannel(flutterEngine.dartExecutor, currentVolumeType).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Null volume types are skipped; every other value is sent as JSON.
                MyApplication.abMateManager?.repository?.currentVolumeType?.observe(context as LifecycleOwner) { vt ->
                    if (vt != null) events?.success(gson.toJson(vt))
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        EventChannel(flutterEngine.dartExecutor, currentMediaType).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.currentMediaType?.observe(context as LifecycleOwner) { mediaType ->
                    Timber.tag("mediaType--").d(mediaType.toString())
                    events?.success(mediaType)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, currentVolume).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.currentVolume?.observe(context as LifecycleOwner) { volume ->
                    Timber.tag("currentVolume--").d(volume.toString())
                    Log.d("currentVolume--", volume.toString())
                    if (volume != null) {
                        events?.success(gson.toJson(volume))
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, eventSupportLanguage).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.supportLanguage?.observe(context as LifecycleOwner) { value ->
                    events?.success(value)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassCameraTurnOffState).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.glassCameraTurnOffState?.observe(context as LifecycleOwner) { state ->
                    events?.success(state)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        EventChannel(flutterEngine.dartExecutor, deleteFileResult).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.deleteFileResult?.observe(context as LifecycleOwner) { result ->
                    if (result != null) {
                        events?.success(result)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassFormatStorageSpace).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.formatStorageSpace?.observe(context as LifecycleOwner) { result ->
                    events?.success(result)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        EventChannel(flutterEngine.dartExecutor, glassCameraOtaState).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // This sink receives the progress and error JSON from startQZOta; it is cleared on
                // cancel.
                cameraOtaEvent = events
            }

            override fun onCancel(arguments: Any?) {
                cameraOtaEvent = null
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassMediaCount).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Media counts are sent as JSON, and null counts are skipped.
                MyApplication.abMateManager?.repository?.glassMediaCount?.observe(context as LifecycleOwner) { info ->
                    Log.d("glassMediaCount-----", "EventChannel glassMediaCount ====" + gson.toJson(info) + "---" + (events == null))
                    if (info != null) {
                        events?.success(gson.toJson(info))
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, videoLimit).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.videoLimitTime?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, audioLimit).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.audioLimitTime?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, isSupportAudio).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.isSupportAudio?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassSn).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.glassSn?.observe(context as LifecycleOwner) { value ->
                    events?.success(value)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassModel).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.glassDeviceModel?.observe(context as LifecycleOwner) { value ->
                    events?.success(value)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassCamera).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Null camera states are skipped; every other state is sent as is.
                MyApplication.abMateManager?.repository?.glassCamera?.observe(context as LifecycleOwner) { cameraState ->
                    if (cameraState != null) {
                        events?.success(cameraState)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, currentLanguage).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.deviceLanguageSetting?.observe(context as LifecycleOwner) {
                    // The language value is widened to Int; a null value is sent as null.
                    events?.success(it?.toInt())
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassPicPath).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Any previous forever-observer is removed first, so re-listening still leaves
                // exactly one observer.
                glassPicPathObserver?.let { MyApplication.abMateManager?.repository?.glassPicPath?.removeObserver(it) }
                val observer = Observer<Any?> { value ->
                    if (value != null) {
                        events?.success(gson.toJson(value))
                    }
                }
                glassPicPathObserver = observer
                // observeForever ignores lifecycle, so this observer stays registered until
                // onCancel or destroy removes it.
                MyApplication.abMateManager?.repository?.glassPicPath?.observeForever(observer)
            }

            override fun onCancel(arguments: Any?) {
                glassPicPathObserver?.let { MyApplication.abMateManager?.repository?.glassPicPath?.removeObserver(it) }
                glassPicPathObserver = null
            }
        })
        // Uses the shared handler field so that destroy can dispose it.
        EventChannel(flutterEngine.dartExecutor, glassVersion).setStreamHandler(glassVersionHandler)
        EventChannel(flutterEngine.dartExecutor, glassStorageInfo).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Storage info is sent as JSON, and null values are skipped.
                MyApplication.abMateManager?.repository?.glassStorageInfo?.observe(context as LifecycleOwner) { info ->
                    if (info != null) {
                        Log.d("glassStorageInfo-----", "EventChannel glassStorageInfo ====" + gson.toJson(info))
                        events?.success(gson.toJson(info))
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        EventChannel(flutterEngine.dartExecutor, glassWorkStateEvent).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Work states are sent unfiltered, nulls included.
                MyApplication.abMateManager?.repository?.glassWorkState?.observe(context as LifecycleOwner) { workState ->
                    Log.d("glassWork---", workState.toString())
                    events?.success(workState)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        EventChannel(flutterEngine.dartExecutor, androidWifiFileTrans).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Timber.tag("androidWifiFileTrans").d("onListen")
                // The download handler's progress sink follows this stream's listen and cancel.
                mediaDownloadHandler.setProgressSink(events)
            }

            override fun onCancel(arguments: Any?) {
                Timber.tag("androidWifiFileTrans").d("onCancel")
                mediaDownloadHandler.setProgressSink(null)
            }
        })

        EventChannel(flutterEngine.dartExecutor, systemWifiP2PState).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Timber.tag("systemWifiP2PState").d("onListen")
                // BooleanConsumer forwards each emitted Boolean to the sink.
                wifiP2pStateDisposable = wifiP2pHelper.observeWifiP2pEnabled().subscribe(BooleanConsumer(events))
            }

            override fun onCancel(arguments: Any?) {
                Timber.tag("systemWifiP2PState").d("onCancel")
                wifiP2pStateDisposable?.dispose()
            }
        })

        EventChannel(flutterEngine.dartExecutor, bleOTAEvent).setStreamHandler(NoOpStreamHandler())
        EventChannel(flutterEngine.dartExecutor, callState).setStreamHandler(CallStateStreamHandler())
        EventChannel(flutterEngine.dartExecutor, detectionStatus).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Null in-ear statuses are skipped.
                MyApplication.abMateManager?.repository?.deviceInEarStatus?.observe(context as LifecycleOwner) { status ->
                    if (status != null) {
                        events?.success(status)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, aiChatSupport).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.aiChatSupport?.observe(context as LifecycleOwner) { support ->
                    events?.success(support)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, debugInfo).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.debugInfo?.observe(context as LifecycleOwner) { value ->
                    // Four little-endian 32-bit values, printed as 0x-prefixed hex
                    if (value != null && value.size >= 16) {
                        // The bytes of each 4-byte group are written in reverse order. For
                        // example, bytes 01 02 03 04 become "0x04030201". Arrays shorter than 16
                        // bytes are ignored, and any bytes past the sixteenth are unused.
                        val part1 = String.format("0x%02X%02X%02X%02X", value[3], value[2], value[1], value[0])
                        val part2 = String.format("0x%02X%02X%02X%02X", value[7], value[6], value[5], value[4])
                        val param1 = String.format("0x%02X%02X%02X%02X", value[11], value[10], value[9], value[8])
                        val param2 = String.format("0x%02X%02X%02X%02X", value[15], value[14], value[13], value[12])

                        Log.d("debugInfo1---", "Parsed event: $part1---$part2, param1: $param1, param2: $param2")

                        val debugInfo = DebugInfo(part1, part2, param1, param2)
                        events?.success(gson.toJson(debugInfo))
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassResolution).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Null resolutions are skipped.
                MyApplication.abMateManager?.repository?.glassResolution?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, screenConfig).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.screenConfig?.observe(context as LifecycleOwner) { configBytes ->
                    if (configBytes != null && configBytes.size == 2) {
                        // Only configs of exactly 2 bytes are forwarded. For example, [1, 0] gives
                        // ScreenConfig(true, true), [0, 1] gives ScreenConfig(false, false), and a
                        // byte 0 of 2 also means no screen.
                        val hasScreen = configBytes[0].toInt() == 1
                        val isHorizontal = configBytes[1].toInt() == 0
                        events?.success(gson.toJson(ScreenConfig(hasScreen, isHorizontal)))
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassSpeed).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.glassSpeed?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, isSupportAppList).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.isSupportAppList?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, isSupportDetection).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MyApplication.abMateManager?.repository?.supportDetection?.observe(context as LifecycleOwner) { value ->
                    if (value != null) {
                        events?.success(value)
                    }
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, glassAbility).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Ability values are sent unfiltered, nulls included.
                MyApplication.abMateManager?.repository?.glassAbility?.observe(context as LifecycleOwner) { value ->
                    events?.success(value)
                }
            }

            override fun onCancel(arguments: Any?) {
            }
        })
        EventChannel(flutterEngine.dartExecutor, rtspUrlEvent).setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // This sink receives the fetchRtspUrl URL or error; while it is null, those
                // results are dropped.
                rtspUrlSink = events
            }

            override fun onCancel(arguments: Any?) {
                rtspUrlSink = null
            }
        })
    }
}

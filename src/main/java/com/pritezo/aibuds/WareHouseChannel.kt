/*
 * Connects one Flutter engine to the wearable device layer. registerMethod dispatches
 * method-channel calls by name, mostly forwarding them to DeviceManager or the wearkit abilities
 * and answering through MethodChannel.Result. registerChanel attaches event-channel stream
 * handlers that push device streams to Dart. A few fields link the two halves: progressDial and
 * progressOta are set while Dart listens on the dial and OTA event channels, and installDial and
 * ota read them to report progress, so Dart must be listening before it starts those calls or
 * progress is dropped. Blocking or Rx work mostly runs on io threads, with replies and events
 * posted back to the main thread.
 */
package com.pritezo.aibuds

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import com.dornerex.sdk.utils.ThreadUtils
import com.pritezo.aibuds.function.FindPhoneManager
import com.pritezo.aibuds.model.EarphoneCaseSupportFunction
import com.pritezo.aibuds.model.EarphoneSupportFunction
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.wearkit.prototb.apis.PbSDK
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The private constructor forces creation through getInstance, so each engine gets its instance
 * from the companion's holder.
 */
class WareHouseChannel private constructor(
    private val flutterEngine: FlutterEngine,
    private val context: Context
) {
    /**
     * Shared Gson used to turn support models, battery data and earphone state into JSON strings
     * for Dart. Internal, so code elsewhere in the module can reach it through the instance.
     */
    internal val gson = Gson()

  /**
   * Event channel names, each bound to its stream handler in registerChanel. The Dart side must
   * use exactly the same strings.
   */
  private val eventChannelDial = "com.priteZo.soundBuds/dial"
  private val eventChannelFind = "com.priteZo.soundBuds/find"
  private val eventChannelOta = "com.priteZo.soundBuds/ota"
  private val eventChannel = "com.priteZo.soundBuds/event"
  private val eventChannelCamera = "com.priteZo.soundBuds/camera"
  private val eventContact = "com.priteZo.soundBuds/contact"
  private var batteryChannel = "com.priteZo.soundBuds/battery"
  private val eventBluetoothError = "com.priteZo.soundBuds/bluetoothError"
  private val eventEarphoneConnectError = "com.priteZo.soundBuds/earphoneConnectError"
  private val eventDialProgress = "com.priteZo.soundBuds/customDialProgress"
  private val eqCodeChannel = "com.priteZo.soundBuds/eqCode"
  private val noiseReductionModeChannel = "com.priteZo.soundBuds/noiseReductionMode"
  private val lowDelayModeChannel = "com.priteZo.soundBuds/lowDelayMode"
  private val earphoneStateInfoChannel = "com.priteZo.soundBuds/earphoneStateInfo"
  private val findEarphoneByCaseStateChannel = "com.priteZo.soundBuds/findEarphoneByCaseState"

  /**
   * Sink for the dial channel, present only between onListen and onCancel. When it is null,
   * installDial still runs, but its progress and errors are dropped through the safe calls.
   */
  private var progressDial: EventSink? = null
  /**
   * Sink for the OTA channel, set and cleared the same way as progressDial, and read by the ota
   * branch.
   */
  private var progressOta: EventSink? = null

  /**
   * At most one dial install subscription is kept. installDial disposes the previous one before
   * starting another, and doFinally clears the field when the install ends.
   */
  private var dialInstallDisposable: Disposable? = null
  /**
   * Kept as a class field rather than a handler local so that destroy can also dispose the
   * earphone connect-error subscription.
   */
  private var errorDisposable: Disposable? = null
  /**
   * elapsedRealtime in milliseconds of the last preview-encode timing log. A value of 0 means
   * nothing has been logged yet, so the first frame is always logged.
   */
  private var lastPreviewEncodeLogAt = 0L
  
  // 查找手机管理器
  private val findPhoneManager = FindPhoneManager(context)



  companion object {
    // WareHouseChannel 按绑定的FlutterEngine管理（每个Engine一个），跟FlutterEngine生命周期绑定
    private val instanceHolder = ScopedChannelInstance<WareHouseChannel, FlutterEngine>(
      onRelease = { it.destroy() }
    )
    
    // The holder is keyed by the engine. The lambda is the factory it uses to build a
    // WareHouseChannel for that engine.
    fun getInstance(flutterEngine: FlutterEngine, context: Context): WareHouseChannel {
      return instanceHolder.get(flutterEngine) {
        WareHouseChannel(flutterEngine, context)
      }
    }
    
    // Delegates to the holder's clear. The holder was built with destroy as its release callback.
    fun clearInstance() {
      instanceHolder.clear()
    }
  }

  /**
   * Tears down this engine's native-side state. It stops the camera preview, disposes the
   * class-level subscriptions and drops every stored sink, including the global
   * MyApplication.customDialProgress, so nothing tries to emit into a Dart stream of a released
   * engine.
   */
  private fun destroy() {
    DeviceManager.stopCameraPreview()

    errorDisposable?.dispose()
    errorDisposable = null
    dialInstallDisposable?.dispose()
    dialInstallDisposable = null
    progressDial = null
    progressOta = null
    MyApplication.customDialProgress= null
  }

  /**
   * Dispatches on call.method. Query branches reply right away. Several action branches, such as
   * connectDevice, disConnectDevice, setCameraStatus, songPush and resetDevice, trigger the device
   * call without replying. Others pass result on so the callee replies later.
   */
  fun registerMethod(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "connectDevice" -> {
          // Every argument except authCode is unwrapped with !! below. A missing value throws a
          // NullPointerException before DeviceManager.connectDevice is reached.
          val deviceType = call.argument<Int>("deviceType")
        val authType = call.argument<Int>("authType")
        val authCode = call.argument<String>("authCode")
          val mac = call.argument<String>("mac")
        val userId = call.argument<String>("userId")
        val sex = call.argument<Boolean>("sex")
        val weight = call.argument<Double>("weight")
        val height = call.argument<Double>("height")
        val age = call.argument<Int>("age")
        
        // 输出调试日志
        android.util.Log.d("QrBindAuth", "WareHouseChannel.connectDevice authType=$authType authCode=${if (authCode == null) "null（缺省，需设备侧验证）" else "***"} mac=$mac")
        
        // 构建设备类型
        val wkDeviceType = when (deviceType) {
          // Maps the Dart integer to a device type. For example, 0, 1 and 3 select the listed
          // types, while 2, any other number or a missing value falls to the else branch.
          0 -> com.pritezo.wearkit.apis.model.core.WKDeviceType.FIT_CLOUD
          1 -> com.pritezo.wearkit.apis.model.core.WKDeviceType.FLY_WEAR
          3 -> com.pritezo.wearkit.apis.model.core.WKDeviceType.PROTO_TB
            else -> com.pritezo.wearkit.apis.model.core.WKDeviceType.SHEN_JU
        }
          
        // 通过DeviceManager调用
        DeviceManager.connectDevice(
            wkDeviceType, authType!!, authCode, mac!!, userId!!, sex!!, age!!,
            height!!.toFloat(), weight!!.toFloat()
        )
      }
      "disConnectDevice" -> {
        DeviceManager.disConnectDevice()
      }
      "reconnectDevice" -> {
        DeviceManager.reconnectDevice()
      }
      "cancelConnectDevice" -> {
          DeviceManager.cancelConnectDevice()
      }
      "isSupportOfflineSpeech" -> {
        result.success(DeviceManager.isSupportOfflineSpeech())
      }
      "isSupportSpeechAi" -> {
        result.success(DeviceManager.isSupportSpeechAi())
      }
      "getDeviceInfo" -> {
        result.success(DeviceManager.getDeviceInfo())
        // Returns immediately after replying; the other branches simply end the when.
        return
      }
          "isCameraSupportVideo" -> {
              result.success(DeviceManager.isSupportCameraVideo())
          }
          "isSupportDeviceSnInfo" -> {
              // The answer depends on the raw SDK's runtime type: an FcSDK is asked about feature
              // 584, a PbSDK answers true, and any other SDK answers false.
              val supportDeviceSnInfo = when (val sdk = DeviceManager.wearkit.rawSDK) {
                  is FcSDK -> sdk.connector.configFeature().deviceInfo.isSupportFeature(584)
                  is PbSDK -> true
                  else -> false
              }
              Timber.i("isSupportDeviceSnInfo=$supportDeviceSnInfo")
              result.success(supportDeviceSnInfo)
          }
          "getDeviceSnInfo" -> {
              // The serial read blocks, so it runs on an io thread. The reply is posted back to
              // the UI thread because Flutter results are delivered on the platform thread.
              Schedulers.io().scheduleDirect {
                  val sn = try {
                      val rawSdk = DeviceManager.wearkit.rawSDK
                      // sdk is null when the raw SDK is not an FcSDK, which also makes
                      // supportDeviceSnInfo false through the null-safe chain.
                      val sdk = rawSdk as? FcSDK
                      val supportDeviceSnInfo = sdk?.connector?.configFeature()?.deviceInfo?.isSupportFeature(584) == true
                      Timber.i("getDeviceSnInfo supportDeviceSnInfo=$supportDeviceSnInfo")
                      // Both readers are lambdas, so their blocking reads only run if
                      // resolveDeviceSnInfo calls them. Any Throwable from the whole block becomes
                      // an empty-string reply.
                      resolveDeviceSnInfo(
                          hasFitCloudSdk = sdk != null,
                          supportDeviceSnInfo = supportDeviceSnInfo,
                          readFcSn = { sdk!!.connector.specialFeature().deviceSnInfo.blockingGet() },
                          readPbSn = { (rawSdk as? PbSDK)?.configGetTest?.getDeviceInfo()?.blockingGet()?.serial }
                      )
                  } catch (e: Throwable) {
                      Timber.w(e, "getDeviceSnInfo failed")
                      ""
                  }
                  ThreadUtils.runOnUiThread {
                      result.success(sn)
                  }
              }
          }
      "updateDialApiVersion" -> {
        // Sets a global static flag. It becomes true only when mode is exactly true; false or a
        // missing value both clear it. No reply is sent.
        FcSDK.DIAL_API_COMPAT_MIGRATE = call.argument<Boolean>("mode") == true
      }
      "createCustomDanMuDialAndInstall" -> {
        // The whole argument map is serialized to JSON for the installer. true is returned at once
        // and does not reflect whether the install succeeds.
        val jsonObject = gson.toJson(call.arguments)
          DanMuAwareDialInstaller.createCustomDanMuDialAndInstall (jsonObject)
          result.success(true)
      }
      "createAndInstall" -> {
        // These three arguments are required and throw if missing.
        val styleConstraint = call.argument<String>("dialStyleConstraint")!!
        val dialStyleIndex = call.argument<Int>("styleIndex")!!
        val dialPositionIndex = call.argument<Int>("positionIndex")!!
        val imageUri = Uri.parse(call.argument<String>("customImageUrl"))

          DeviceManager.createAndInstallDial(
              styleConstraint,
              dialStyleIndex,
              dialPositionIndex,
              imageUri,
          )
          // Replies as soon as the install has been started, not when it finishes.
          result.success(true)
      }
      "packageCustomDial" -> {
        val jsonObject = gson.toJson(call.arguments)
        // result is handed to the installer, which is responsible for answering this call.
        DanMuAwareDialInstaller.packageCustomDial(jsonObject, result)
      }
      "createCustomDialAndInstall" -> {
        val jsonObject = gson.toJson(call.arguments)
          DanMuAwareDialInstaller.createCustomDialAndInstall (jsonObject)
          result.success(true)
      }
      "installDial" -> {
        val dialId = call.argument<String>("dialId")
        val filePath = call.argument<String>("filePath")
        // Cancels any running install first, so two installs never report into the same progress
        // sink.
        dialInstallDisposable?.dispose()
        dialInstallDisposable = null
        // Each progress item from the install stream is forwarded to progressDial on the UI
        // thread. doFinally resets the field on completion, error or disposal.
        dialInstallDisposable = DeviceManager.wearkit.dialAbility.install(dialId!!, File(filePath!!))
          .doFinally {
            dialInstallDisposable = null
          }
          .subscribe({
            ThreadUtils.runOnUiThread {
              progressDial?.success(it)
            }
          }
          ) {
            Log.e("WallpaperPush", "installDial error", it)
            ThreadUtils.runOnUiThread {
              progressDial?.error("ERROR", "Error installing dial", it.message)
            }
          }
        // The method call itself only acknowledges the start. Progress and failure reach Dart only
        // through the dial event channel.
        result.success(null)
      }
      "getVideoDialDuration" -> {
        result.success(DeviceManager.getVideoDialDuration())
      }
      "getAIAbilitySupport" -> {
        val ai =DeviceManager.getAIAbilitySupport()
        // Flattens the AI ability flags into a map with these five keys, which the standard codec
        // sends to Dart as a map.
        var map = mapOf<String, Boolean>(
                "chat" to ai.chat,
                "record" to ai.record,
                "callRecord" to ai.callRecord,
                "translate" to ai.translate,
                "recordHistory" to ai.recordHistory,
        )
        result.success(map)
      }
      "isChatUsePhoneMic" -> {
        result.success(DeviceManager.isChatUsePhoneMic())
      }
      "isSupportCustomDialStyle" -> {
        result.success(DeviceManager.isSupportCustomDialStyle())
      }
      "isSupportDial" -> {
        result.success(DeviceManager.isSupportDial())
      }
      "isSupportDialComponent" -> {
        result.success(DeviceManager.isSupportDialComponent())
      }
      "isSupportDanMuBackground" -> {
        result.success(DeviceManager.isSupportDanMuBackground())
      }
      "isSupportCarouselDial" -> {
        result.success(DeviceManager.isSupportCarouselDial())
      }
      "isSupportXMLY" -> {
        result.success(DeviceManager.isSupportXMLY())
      }
      "getDialQualityLevels" -> {
        result.success(DeviceManager.getDialQualityLevels())
      }
      "isSupportVideoBackground" -> {
        result.success(DeviceManager.isSupportVideoBackground())
      }
      "getAppInfo" -> {
        result.success(DeviceManager.getAppInfo(context))
      }
      "getDialFree" -> {
        DeviceManager.getDialFree(result)
      }
      "getEarphoneCaseSupportFunction" -> {
        // Capabilities that only an FcSDK can report default to true for other SDKs. Contact
        // support is derived from the common-contacts limit, for example a limit of 0 gives false.
        // The model goes to Dart as a JSON string.
        val model = EarphoneCaseSupportFunction(
          true,
          isSupportWallPaper = DeviceManager.wearkit.dialAbility.compat.isSupport,
          isSupportFindEarphoneCase = (DeviceManager.wearkit.rawSDK as? FcSDK)?.earphoneAbility?.isSupportFindCase ?: true,
          isSupportContact = DeviceManager.wearkit.contactsAbility.compat.contactsCommonMaxNumber > 0,
          isSupportTimeFormat = (DeviceManager.wearkit.rawSDK as? FcSDK)?.earphoneAbility?.isSupportTimeFormat ?: true
        )
        result.success(gson.toJson(model))
      }
      "getEarphoneSupportFunction" -> {
        // Equalizer, delay mode and earphone finding are reported as supported outright. Custom
        // keys and firmware update come from an FcSDK and default to true otherwise.
        result.success(
          gson.toJson(
            EarphoneSupportFunction(
                true,
              isSupportEqualizer = true,
              isSupportDelayMode = true,
              isSupportFindEarphone = true,
              isSupportEarphoneControl =  (DeviceManager.wearkit.rawSDK as? FcSDK)?.earphoneAbility?.isEarphoneSupportCustomKey ?: true,
              isSupportFirmwareUpdate =  (DeviceManager.wearkit.rawSDK as? FcSDK)?.earphoneAbility?.isEarphoneSupportOTA
                ?: true
            )
          )
        )
      }

      "getEarphoneVersionInfo" -> {
          //固件版本号
          DeviceManager.getEarphoneVersionInfo(result)
      }
      "getEarphoneBluetoothInfo" -> {
        //蓝牙
        DeviceManager.getEarphoneBluetoothInfo(result)
      }
      "isEarphoneCommandFromCase" -> {
          // Unlike the support flags above, this one defaults to false when the raw SDK is not an
          // FcSDK.
          val support = (DeviceManager.wearkit.rawSDK as? FcSDK)?.earphoneAbility?.isSupportEarphoneCommand ?: false
        result.success(support)
      }
      "getFreeDiskBytes" -> {
        result.success(DeviceManager.getFreeDiskBytes())
      }
      "setCameraInfo" -> {
          // Read as Number so that Dart ints and doubles are both accepted, then widened to
          // Double.
          DeviceManager.setCameraInfo(call.argument<Number>("minZoom")!!.toDouble(), call.argument<Number>("maxZoom")!!.toDouble())
          result.success(null)
      }
      "isCameraSupportPreview" -> {
          result.success(DeviceManager.isSupportCameraPreview())
      }
      "startCameraPreview" -> {
          // Replies once the preview start completes, on the main thread. A failure is returned as
          // an "ERROR" code carrying the throwable's message.
          DeviceManager.startCameraPreview(call.argument<Number>("fps")!!.toInt())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe({ result.success(null) }) {
                  result.error("ERROR", it.message, null)
              }
      }
      "updateCameraPreview" -> {
          // Frame geometry and planes from Dart. yBytes and uBytes are required, while vBytes may
          // be absent and is passed through as null.
          val width = call.argument<Number>("width")!!.toInt()
          val height = call.argument<Number>("height")!!.toInt()
          val rotationDegrees = call.argument<Number>("rotationDegrees")!!.toInt()
          val isFrontCamera = call.argument<Boolean>("isFrontCamera") == true
          val yBytes = call.argument<ByteArray?>("yBytes")!!
          val uBytes = call.argument<ByteArray?>("uBytes")!!
          val vBytes = call.argument<ByteArray?>("vBytes")

          // The frame is wrapped and encoded on an io thread, and the reply is sent on the main
          // thread only after updatePreview returns. Dart therefore learns when each frame has
          // been handled.
          Completable.fromAction {
            val startMs = SystemClock.elapsedRealtime()
            DeviceManager.wearkit.cameraAbility.updatePreview(
              FlutterYuvImageProxy(
                width = width,
                height = height,
                rotationDegrees = rotationDegrees,
                isFrontCamera = isFrontCamera,
                yBytes = yBytes,
                uBytes = uBytes,
                vBytes = vBytes
              )
            )
            val now = SystemClock.elapsedRealtime()
            val elapsedMs = now - startMs
            // 编码耗时日志最多每 2 秒输出一次
            if (lastPreviewEncodeLogAt == 0L || now - lastPreviewEncodeLogAt >= 2_000L) {
              lastPreviewEncodeLogAt = now
              Log.i("CameraPreview", "updatePreview ${width}x$height encodeMs=$elapsedMs")
            }
          }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result.success(null) }) {
              result.error("ERROR", it.message, null)
          }
      }
      "stopCameraPreview" -> {
          DeviceManager.stopCameraPreview()
          result.success(null)
      }
      "setCameraStatus" -> {
          DeviceManager.setCameraStatus(call.argument<Boolean>("status")!!)
      }
      "sendCameraMessage" -> {
          // If the device does not finish within 5 seconds, the timeout error is sent back as
          // "ERROR" with its message.
          DeviceManager.sendCameraMessage(call.argument<Number>("status")!!.toInt())
              .timeout(5, TimeUnit.SECONDS)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe({ result.success(null) }) {
                  result.error("ERROR", it.message, null)
              }
      }
      "sendCameraZoom" -> {
          DeviceManager.sendCameraZoom(call.argument<Number>("zoom")!!.toDouble())
          result.success(null)
      }
      "getEarphoneStateInfo" -> {
          DeviceManager.getEarphoneStateInfo(result)
      }
      "isSupportSongPush" -> {
          result.success(DeviceManager.isSupportSongPush)
      }
      "songPush" -> {
          com.pritezo.aibuds.DeviceManager.songPush(call.argument<String>("songList")!!)
      }
      "requestLowDelayMode" -> {
          DeviceManager.requestLowDelayMode(result)
      }
      "requestNoiseReductionMode" -> {
          DeviceManager.requestNoiseReductionMode(result)
      }
      "setNoiseReductionMode" -> {
          // A missing mode is sent to the device as 0. The same default applies to setLowDelayMode
          // and setEQCode below.
          DeviceManager.setNoiseReductionMode(call.argument<Int>("mode")?:0, result)
      }
      "setLowDelayMode" -> {
          DeviceManager.setLowDelayMode(call.argument<Int>("mode")?:0, result)
      }

      "findEarphoneByCase" -> {
          // Both flags default to true when Dart omits them.
          val isStart = call.argument<Boolean>("isStart") ?: true
          val isLeft = call.argument<Boolean>("isLeft") ?: true
          DeviceManager.findEarphone(isStart, isLeft, result)
      }
      "requestEQCode" -> {
          DeviceManager.requestEQCode(result)
      }
      "setEQCode" -> {
          DeviceManager.setEQCode(call.argument<Int>("code")?:0, result)
      }
      "setTimeFormat" -> {
          DeviceManager.setTimeFormat(context, call.argument<Number>("format")!!.toInt())
      }
      "is24HourFormat" -> {
        // Reads the system 12/24-hour setting. The reply is true only when the stored value is
        // exactly "24", so an unset setting reads as false.
        val format= Settings.System.getString(
          context.contentResolver,
          Settings.System.TIME_12_24
        )
        result.success(format== "24")
      }
      "requestBatteryInfo" -> {
          // Replies with the battery data as JSON, or with "ERROR" and the message after logging
          // the failure.
          MyApplication.wearKit.batteryAbility.requestBattery()
              .subscribe({
                  result.success(gson.toJson(it))
              }) {
                  Timber.w(it)
                  result.error("ERROR", it.message, null)
              }

      }
          "getTimeFormat" -> {
              // Stays null, and the reply is null, when the raw SDK is not an FcSDK, when its
              // config is simulated, or when reading throws. Otherwise an enabled flag 2 gives 1
              // and anything else gives 2.
              var timeFormat: Int? = null
              try {
                  val config = (DeviceManager.wearkit.rawSDK as? FcSDK)?.functionAbility?.config
                  if (config != null && !config.isSimulated) {
                      val value = DeviceManager.wearkit.functionAbility.config.isFlagEnabled(2)
                      timeFormat = if (value == true) 1 else 2
                  }
              } catch (e: Exception) {
                  Timber.w(e, "getTimeFormat failed")
              }
              result.success(timeFormat)
          }
          "installPackagedCustomDial" -> {
              val dialPath = call.argument<String>("dialPath")
              // A missing or empty path is rejected with code "-1" before the installer is called.
              if (dialPath.isNullOrEmpty()) {
                  result.error("-1", "missing dialPath", null)
                  return
              }
            DeviceManager.installPackagedCustomDial(dialPath)
            // Replies true once the install has been handed off.
            result.success(true)
      }
          "requestResources" -> {
          DeviceManager.requestResources(result)
      }
        "requestDials" -> {
            result.success(DeviceManager.requestDials())
        }
          "requestContactsCommon" -> {
              result.success(DeviceManager.requestContactsCommon())
          }
          "getContactsCommonMaxNumber" -> {
              result.success(DeviceManager.getContactsCommonMaxNumber())
          }
          "setContactsCommon" -> {
              DeviceManager.setContactsCommon(call.argument<String>("items")!!)
          }
          "requestContactsEmergency" -> {
              result.success(DeviceManager.requestContactsEmergency())
          }
          "getContactsEmergencyMaxNumber" -> {
              result.success(DeviceManager.getContactsEmergencyMaxNumber())
          }
          "setEmergencyContacts" -> {
              DeviceManager.setEmergencyContacts(call.argument<String>("items")!!)
          }
          "writeLog" -> {
              val tag = call.argument<String>("tag")!!
              val log = call.argument<String>("log")!!
              val level = call.argument<Int>("level")!!
              DeviceManager.writeLog(tag, log, level)
              result.success(null)
          }
          "flushLog" -> {
              // Runs in the application-wide scope so that the flush can suspend beyond this call.
              // flushLogsAndReply receives result, and any Exception it throws is reported as
              // FLUSH_ERROR.
              MyApplication.applicationScope.launch {
                  try {
                      flushLogsAndReply(result)
                  } catch (e: Exception) {
                      result.error("FLUSH_ERROR", e.message, null)
                  }
              }
          }
          "resetDevice" -> {
              DeviceManager.resetDevice()
          }
          "installApk" -> {
              val filePath = call.argument<String>("filePath")
              // Checked explicitly so that a missing path returns INVALID_ARGUMENT instead of
              // throwing.
              if (filePath == null) {
                  result.error("INVALID_ARGUMENT", "filePath is required", null)
                  return
              }
              try {
                  Utils.installApk(context, filePath)
                  result.success(true)
              } catch (e: Exception) {
                  result.error("INSTALL_ERROR", e.message, null)
              }
          }
          "ota" -> {
              // The firmware update runs on io, and each emission is passed to progressOta on the
              // main thread. The method call itself gets no reply, so Dart follows the update only
              // through the OTA event channel.
              val filePath = call.argument<String>("filePath")!!
              val ota = DeviceManager.wearkit.otaAbility
              ota.ota(File(filePath))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe({
                      progressOta?.success(it)
                  }, {
                      progressOta?.error("ERROR", "Error installing dial", it.message)
                  })

          }
          "findPhone" -> {
              // Starts the ringtone with a 30000 ms limit. Any exception from starting it is
              // returned as PLAY_RINGTONE_ERROR.
              try {
                  // 使用 FindPhoneManager 播放铃声
                  // 默认播放 30 秒
                  findPhoneManager.start(30_000)
                  result.success(null)
              } catch (e: Exception) {
                  result.error("PLAY_RINGTONE_ERROR", e.message, null)
              }
          }
          "stopFindPhone" -> {
              try {
                  // 停止铃声播放
                  findPhoneManager.stop()
                  result.success(null)
              } catch (e: Exception) {
                  result.error("STOP_RINGTONE_ERROR", e.message, null)
              }
          }
          "findWatch" -> {
              DeviceManager.findWatch()
          }
          "stopFindWatch" -> {
              DeviceManager.stopFindWatch()
          }
          "setOfflineSpeechMode" -> {
              // Only mode 1 turns offline speech on; any other value, or a missing one, turns it
              // off.
              DeviceManager.setOfflineSpeechMode(call.argument<Int>("mode") == 1)
              result.success(true)
          }
      }
  }

  /**
   * Binds a handler to each event channel name on this engine. Most handlers subscribe in onListen
   * and dispose in onCancel. The dial, OTA and custom-dial handlers only store or clear a sink
   * that other code emits into.
   */
  fun registerChanel(){
      EventChannel(flutterEngine.dartExecutor, eventChannel).setStreamHandler(ConnectorStateStreamHandler())
      EventChannel(flutterEngine.dartExecutor, eventChannelCamera).setStreamHandler(CameraMessageStreamHandler())
      // Forwards each finder status to Dart on the main thread. A stream error is reported once as
      // "ERROR".
      EventChannel(flutterEngine.dartExecutor, eventChannelFind).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              // Held per handler so that onCancel can stop the finder subscription.
              var findDisposable: Disposable? = null

              override fun onListen(arguments: Any?, sink: EventSink) {
                  findDisposable =
                      DeviceManager.wearkit.finderAbility.observeFinderMessage()
                          .subscribeOn(Schedulers.io())
                          .observeOn(AndroidSchedulers.mainThread())
                          .subscribe({ status: Int? ->
                              sink.success(
                                  status
                              )
                          }) { throwable: Throwable? ->
                              sink.error(
                                  "ERROR",
                                  "Error listening to observeFindDeviceEvent",
                                  throwable!!.message
                              )
                          }
              }

              override fun onCancel(arguments: Any?) {
                  findDisposable?.dispose()
                  findDisposable = null
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, eventContact).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              var contactsDisposable: Disposable? = null

              override fun onListen(arguments: Any?, sink: EventSink) {
                  // Contact changes go to a ContactsConsumer built from this instance and the
                  // sink. Errors are reported to Dart as "ERROR".
                  contactsDisposable = DeviceManager.wearkit.contactsAbility.observeContactsChange()
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(ContactsConsumer(this@WareHouseChannel, sink)) { throwable: Throwable ->
                          sink.error(
                              "ERROR",
                              "Error listening to Contacts",
                              throwable.message
                          )
                      }
              }

              override fun onCancel(arguments: Any?) {
                  contactsDisposable?.dispose()
                  contactsDisposable = null
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, batteryChannel).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              var batteryDisposable: Disposable? = null

              override fun onListen(arguments: Any?, sink: EventSink) {
                  // Battery updates are sent as JSON strings. Errors are only logged, and after
                  // one the subscription ends, so Dart gets no more battery events until it
                  // listens again.
                  batteryDisposable = MyApplication.wearKit.batteryAbility.observeBatteryChange()
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe({
                          sink.success(gson.toJson(it))
                      }) { throwable: Throwable ->
                          Timber.w(throwable)
                      }
              }

              override fun onCancel(arguments: Any?) {
                  batteryDisposable?.dispose()
                  batteryDisposable = null
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, eventChannelDial).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              override fun onListen(arguments: Any?, sink: EventSink) {
                  // No subscription here: the sink is only stored for installDial to emit into.
                  progressDial = sink
              }

              override fun onCancel(arguments: Any?) {
                  progressDial = null
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, eventBluetoothError).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              var bluetoothErrorDisposable: Disposable? = null

              override fun onListen(arguments: Any?, sink: EventSink) {
                  // Each connector error is reduced to an integer code by StringUtils before it is
                  // sent to Dart.
                  bluetoothErrorDisposable = MyApplication.wearKit.connector.observeConnectorError()
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe({
                          sink.success(
                              com.pritezo.aibuds.StringUtils.mapConnectorErrorReasonToInt(
                                  it.throwable
                              )
                          )
                      }) { throwable: Throwable ->
                          Timber.w(throwable)
                      }
              }

              override fun onCancel(arguments: Any?) {
                  bluetoothErrorDisposable?.dispose()
                  bluetoothErrorDisposable = null
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, eventChannelOta).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              override fun onListen(arguments: Any?, sink: EventSink) {
                  // Stores the sink for the ota branch to emit into.
                  progressOta = sink
              }

              override fun onCancel(arguments: Any?) {
                  progressOta = null
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, eventEarphoneConnectError).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              override fun onCancel(arguments: Any?) {
                  errorDisposable?.dispose()
                  errorDisposable = null
              }

              // Uses abMateSDK's connector rather than wearKit's. The subscription goes into the
              // class field, so destroy can dispose it as well as onCancel.
              override fun onListen(arguments: Any?, events: EventSink) {
                  errorDisposable =
                      MyApplication.abMateSDK.connector.observeConnectorError()
                          .subscribe {
                              events.success(
                                  com.pritezo.aibuds.StringUtils.mapErrorReasonToInt(
                                      it.throwable
                                  )
                              )
                          }

              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, eventDialProgress).setStreamHandler(
          object :
              EventChannel.StreamHandler {
              override fun onListen(arguments: Any?, events: EventSink) {
                  // The sink is stored globally on MyApplication so code outside this class can
                  // report custom dial progress. destroy also clears it.
                  MyApplication.customDialProgress = events
              }

              override fun onCancel(arguments: Any?) {
                  MyApplication.customDialProgress = null
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, eqCodeChannel).setStreamHandler(
          object : EventChannel.StreamHandler {
              var disposable: Disposable? = null

              @SuppressLint("CheckResult")
              override fun onListen(arguments: Any?, events: EventSink) {

                  // doOnError pushes each failure to Dart as an error event, and retry() then
                  // resubscribes, so the stream continues after errors. Values are delivered on
                  // the main thread.
                  disposable = DeviceManager.observeEQCode()
                      .observeOn(AndroidSchedulers.mainThread())
                      .doOnError {
                          events.error("REQUEST_EQCODE_ERROR", "Error requestEQCode", it.message)
                          Timber.w("observeEQCode", it)
                      }
                      .retry()
                      .subscribe ({
                          events.success(it)
                      }) {
                          Timber.w("observeEQCode", it)
                      }
              }

              override fun onCancel(arguments: Any?) {
                  disposable?.dispose()
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, noiseReductionModeChannel).setStreamHandler(
          object : EventChannel.StreamHandler {
              var disposable: Disposable? = null

              @SuppressLint("CheckResult")
              override fun onListen(arguments: Any?, events: EventSink) {

                  // Same error-then-retry pattern as the EQ channel, applied to noise-reduction
                  // mode updates.
                  disposable = DeviceManager.observeNoiseReductionMode()
                      .observeOn(AndroidSchedulers.mainThread())
                      .doOnError {
                          events.error("REQUEST_NOISE_REDUCTION_MODE_ERROR", "Error requestNoiseReductionMode", it.message)
                          Timber.w("observeNoiseReductionMode", it)
                      }
                      .retry()
                      .subscribe ({
                          events.success(it)
                      }) {
                          Timber.w("observeNoiseReductionMode", it)
                      }
              }

              override fun onCancel(arguments: Any?) {
                  disposable?.dispose()
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, lowDelayModeChannel).setStreamHandler(
          object : EventChannel.StreamHandler {
              var disposable: Disposable? = null

              @SuppressLint("CheckResult")
              override fun onListen(arguments: Any?, events: EventSink) {

                  // Same error-then-retry pattern as the EQ channel, applied to low-delay mode
                  // updates.
                  disposable = DeviceManager.observeLowDelayMode()
                      .observeOn(AndroidSchedulers.mainThread())
                      .doOnError {
                          events.error("REQUEST_SET_LOW_DELAY_MODE_ERROR", "Error requestLowDelayMode", it.message)
                          Timber.w("observeLowDelayMode", it)
                      }
                      .retry()
                      .subscribe ({
                          events.success(it)
                      }) {
                          Timber.w("observeLowDelayMode", it)
                      }
              }

              override fun onCancel(arguments: Any?) {
                  disposable?.dispose()
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, earphoneStateInfoChannel).setStreamHandler(
          object : EventChannel.StreamHandler {
              private var disposable: Disposable? = null

              override fun onListen(arguments: Any?, events: EventSink) {
                  // Same error-then-retry pattern as the EQ channel. Each state object is sent to
                  // Dart as a JSON string rather than a raw value.
                  disposable = DeviceManager.observeEarphoneStateInfo()
                      .observeOn(AndroidSchedulers.mainThread())
                      .doOnError {
                          events.error("getEarphoneStateInfoError", "Error getEarphoneStateInfo", it.message)
                          Timber.w("observeEarphoneStateInfo", it)
                      }
                      .retry()
                      .subscribe({
                          events.success(gson.toJson(it))
                      }) {
                          Timber.w("observeEarphoneStateInfo", it)
                      }
              }

              override fun onCancel(arguments: Any?) {
                  disposable?.dispose()
              }
          }
      )
      EventChannel(flutterEngine.dartExecutor, findEarphoneByCaseStateChannel).setStreamHandler(
          object : EventChannel.StreamHandler {
              var disposable: Disposable? = null

              @SuppressLint("CheckResult")
              override fun onListen(arguments: Any?, events: EventSink) {

                  // Same error-then-retry pattern as the EQ channel, applied to the state of
                  // finding an earphone through the case.
                  disposable = DeviceManager.observeFindEarphoneState()
                      .observeOn(AndroidSchedulers.mainThread())
                      .doOnError {
                          events.error("ERROR_FIND_THE_HEADSET", "Error findEarphoneByCaseState", it.message)
                          Timber.w("observeFindEarphone", it)
                      }
                      .retry()
                      .subscribe ({
                          events.success(it)
                      }) {
                          Timber.w("observeFindEarphone", it)
                      }
              }

              override fun onCancel(arguments: Any?) {
                  disposable?.dispose()
              }
          }
      )
  }
}

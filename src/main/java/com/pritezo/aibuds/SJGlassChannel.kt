/*
 * Connects Flutter to the glasses SDK by casting MyApplication.wearKit.rawSDK to SJUniWatch and
 * turning its reactive results into Flutter replies and events. registerMethod picks a branch by
 * method name, subscribes to one SDK call and answers the MethodChannel.Result from inside the
 * callbacks, mostly as true or false where an SDK status of 0 means success. Video preview uses
 * two pieces of shared state: startPreview builds an H264Renderer on the engine's texture
 * registry, pipes frames into it through frameFeed and returns its texture id, while stopPreview
 * and destroy tear both down. registerChannel sets up five event channels: one stores the sink
 * that startPreview reports its outcome to, and four relay SDK state streams while Dart listens.
 * That sink only exists once Dart has listened on the preview-result channel, so registerChannel
 * must run first for startPreview to report anything.
 */
package com.pritezo.aibuds

import android.annotation.SuppressLint
import android.util.Log
import com.base.sdk.entity.apps.WmLanguage
import com.google.gson.Gson
import com.dornerex.sdk.SJUniWatch
import com.pritezo.aibuds.earphone.H264Renderer
import com.pritezo.aibuds.model.AIGlassInfo
import com.pritezo.aibuds.model.AIGlassMediaInfo
import com.pritezo.aibuds.model.AIGlassStoreInfo
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class SJGlassChannel private constructor(private val flutterEngine: FlutterEngine) {
    /**
     * Channel names for the event channels built in registerChannel; the channel named by
     * aiGlassControlResult is the one whose sink becomes aiGlassPreviewResultEvent.
     */
    private val aiGlassControlResult = "com.priteZo.soundBuds/aiGlassPreviewResult"
    private val aiGlassRecordState = "com.priteZo.soundBuds/aiGlassRecordState"
    private val aiGlassCameraState = "com.priteZo.soundBuds/aiGlassCameraState"
    private val aiGlassAudioState = "com.priteZo.soundBuds/aiGlassAudioState"
    private val aiGlassPreviewState = "com.priteZo.soundBuds/aiGlassPreviewState"
    /**
     * Set by onListen of the preview-result channel and cleared only by destroy; while it is null,
     * the outcome of startPreview is not delivered anywhere.
     */
    private var aiGlassPreviewResultEvent: EventChannel.EventSink? = null

    /**
     * Created lazily by startPreview and nulled by stopPreview and destroy, so a start after a
     * stop always builds a fresh renderer and texture.
     */
    private var renderer: H264Renderer? = null
    /**
     * Subscription that feeds video frames into renderer; it is disposed before any resubscribe so
     * that at most one feed writes to the renderer.
     */
    private var frameFeed: Disposable? = null

     /**
      * Serialises the model objects to JSON strings for Dart and parses the JSON language argument
      * of setLanguage.
      */
     val gson = Gson()

    companion object {
        // The lambda passed here is the disposal callback, which is how an instance's destroy gets
        // called.
        private val instanceHolder = ScopedChannelInstance<SJGlassChannel, FlutterEngine> { instance ->
            instance.destroy()
        }

        // Goes through the holder with a factory that builds a new channel for the given engine.
        fun getInstance(flutterEngine: FlutterEngine): SJGlassChannel {
            return instanceHolder.get(flutterEngine) {
                SJGlassChannel(flutterEngine)
            }
        }

        // Delegates to the holder's clear; any teardown happens through the destroy callback given
        // to the holder above.
        fun clearInstance() {
            instanceHolder.clear()
        }
    }

    /**
     * Ends the frame feed, frees the video renderer and drops the preview-result sink, so no
     * further preview results are sent from this instance.
     */
    private fun destroy() {
        // Disposing the feed before releasing the renderer stops further feedData calls from
        // reaching a renderer that has been freed.
        frameFeed?.dispose()
        renderer?.release()
        renderer = null
        aiGlassPreviewResultEvent = null
    }

    /**
     * Every branch replies from inside an SDK subscribe callback, so the reply arrives
     * asynchronously on whatever thread that callback runs on, unless observeOn moves it.
     */
    fun registerMethod(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getAIGlassCount" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).mediaCountInfo.subscribe(
                    {
                        // Counts are copied in the order photo, video, record, music into the
                        // object that is sent to Dart as JSON.
                        val aiGlassThumb =
                            AIGlassMediaInfo(it.photo_num, it.video_num, it.record_num, it.music_num)
                        val mediaInfo = gson.toJson(aiGlassThumb)
                        result.success(mediaInfo)
                    },
                    {
                        // A failed query still answers success, with all four counts as 0, so Dart
                        // always receives the same JSON shape.
                        val aiGlassThumb = AIGlassMediaInfo(0, 0, 0, 0)
                        result.success(gson.toJson(aiGlassThumb))
                    }
                )
            }

            "getAIGlassStore" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).deviceSDInfo.subscribe(
                    {
                        val aiGlassStore = AIGlassStoreInfo(it.remain_memory, it.total_memory)
                        val mediaInfo = gson.toJson(aiGlassStore).toString()
                        result.success(mediaInfo)
                    },
                    {
                        // Unlike the media counts, a failure here reaches Dart as a platform error
                        // with code GET_STORE_FAILED and the exception message.
                        result.error("GET_STORE_FAILED", it.message, null)
                    }
                )
            }

            "setLanguage" -> {
                // The language argument is expected to be JSON text that Gson maps onto
                // WmLanguage; whatever the SDK returns for it is passed back unchanged, and an
                // error becomes false.
                val strLanguage = call.argument<String>("language")
                val bleLanguage = gson.fromJson(strLanguage, WmLanguage::class.java)
                (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appLanguage.setLanguage(bleLanguage)
                    .subscribe({ result.success(it) }, { result.success(false) })
            }

            "controlCamera" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.toggleVideoPreviewPicture()
                    .subscribe(
                        {
                            // Status 0 maps to true; any other code, such as 1, and any error both
                            // map to false.
                            if(it == 0){
                                result.success(true)
                            }else{
                                result.success(false)
                            }
                        },
                        {
                            result.success(false)
                        }
                    )
            }

            "getRecordState" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.videoPreviewShootState.subscribe(
                    {
                        // The SDK's state value is passed through unchanged, but an error sends
                        // false, so Dart can receive either type here.
                        result.success(it)
                    },
                    {
                        result.success(false)
                    }
                )
            }

            "controlRecord" -> {
                val isOpen = call.argument<Boolean>("isOpen")
                Log.d("controlRecord---",isOpen.toString())
                // The toggle runs only when isOpen was supplied; the call is subscribed on the io
                // scheduler and its reply is observed on the main thread.
                if (isOpen != null) {
                    (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.toggleVideoPreviewShoot(
                        isOpen
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                Log.d("recordSuccess----",it.toString())
                                if(it == 0){
                                    result.success(true)
                                }else{
                                    result.success(false)
                                }
                            },
                            {
                                Log.d("recordFail----",it.toString())
                                result.success(false)
                            }
                        )
                }
            }

            "controlAudio" -> {
                val isOpen = call.argument<Boolean>("isOpen")
                Log.d("controlAudio---",isOpen.toString())
                // Unlike controlRecord, there is no scheduler switch, so the reply runs on
                // whichever thread the SDK emits on.
                if (isOpen != null) {
                    (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.toggleAudio(isOpen)
                        .subscribe(
                            {
                                if(it == 0){
                                    result.success(true)
                                }else{
                                    result.success(false)
                                }
                            }
                        ) { result.success(false) }
                }
            }

            "getAudioState" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.audioState.subscribe(
                    {
                        result.success(it)
                    },
                    {
                        result.success(false)
                    }
                )
            }

            "getSupportLanList" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appLanguage.syncLanguageList.subscribe(
                    {
                        // The whole language list is serialised as one JSON string; a failure is
                        // sent as error GET_LANGUAGE_LIST_FAILED.
                        result.success(gson.toJson(it))
                    },
                    {
                        result.error("GET_LANGUAGE_LIST_FAILED", it.message, null)
                    }
                )
            }

            "requestDeviceInfo" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).deviceInfo.subscribe(
                    {
                        // Fields are copied in the order device name, model, Bluetooth name, MAC
                        // address, device id before being serialised.
                        val aiGlassInfo = AIGlassInfo(it.deviceName,it.model,it.bluetoothName,it.macAddress,it.deviceId)
                        val deviceInfo = gson.toJson(aiGlassInfo).toString()
                        result.success(deviceInfo)
                    }
                ) { result.error("DEVICE_INFO_FAILED", it.message, null) }
            }

            "startPreview" -> {
                // The renderer is built only when none exists, at a fixed 360 by 240, so repeated
                // starts reuse the same texture.
                if (renderer == null) {
                    // The engine's renderer acts as the TextureRegistry, so decoded frames appear
                    // in the Flutter texture whose id is returned below.
                    val registry: TextureRegistry = flutterEngine.renderer
                    renderer =
                        H264Renderer(registry, 360, 240)
                }
                (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.toggleVideoPreview(true)
                    .subscribe(
                        {
                            // The outcome goes to the preview-result event sink rather than to
                            // result; the empty error handler means a failure sends nothing.
                            if(it == 0){
                                aiGlassPreviewResultEvent?.success(true)
                            }else{
                                aiGlassPreviewResultEvent?.success(false)
                            }
                            Log.d("startPreview----",it.toString())
                        }
                    ) { }

                // Disposing the old feed first keeps a second startPreview from attaching two
                // frame subscriptions to the renderer.
                frameFeed?.dispose()
                // Frames are handled on the main thread; a frame with null data is skipped, and
                // its timestamp is in microseconds, e.g. 5,000,000,000 ns from nanoTime becomes
                // 5,000,000 µs.
                frameFeed = (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.observeVideoFrame
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        @Suppress("BlockingMethodInNonBlockingContext")
                        it.frameData?.let { it1 -> renderer?.feedData(it1, System.nanoTime() / 1000) }
                    }
                // Replies at once with the texture id, without waiting for the device to confirm
                // that the preview started.
                result.success(renderer?.getTextureId())
            }

            "stopPreview" -> {
                (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.toggleVideoPreview(false)
                    .subscribe(
                        {
                            // Here the device's status is sent to result: 0 gives true, any other
                            // code or an error gives false.
                            if(it == 0){
                                result.success(true)
                            }else{
                                result.success(false)
                            }
                        }
                    ) { result.success(false) }
                // Teardown runs straight after subscribing, without waiting for the device's
                // reply; nulling renderer makes the next startPreview create a new one.
                frameFeed?.dispose()
                renderer?.release()
                renderer = null
            }
        }
    }

    /**
     * Not every Disposable returned by subscribe is kept, so the lint for unchecked results is
     * suppressed.
     */
    @SuppressLint("CheckResult")
    fun registerChannel() {
        // This channel carries no SDK stream; it only captures the sink that startPreview writes
        // its outcome to.
        val aiGlassControlChannel =
            EventChannel(flutterEngine.dartExecutor, aiGlassControlResult)
        aiGlassControlChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Each listen replaces the stored sink; onCancel below leaves it in place.
                aiGlassPreviewResultEvent = events
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        val aiGlassRecordStateChannel =
            EventChannel(flutterEngine.dartExecutor, aiGlassRecordState)
        aiGlassRecordStateChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // Each handler keeps its own subscription, disposing the previous one on listen so
            // that a second listen does not emit each state twice.
            private var subscription: Disposable? = null

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                subscription?.dispose()
                subscription = (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.observeVideoPreviewShootState
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // Values reach the sink on the main thread; the empty error handler
                            // ends the stream without telling Dart.
                            events?.success(it)
                        }
                    ) { }
            }

            override fun onCancel(arguments: Any?) {
                subscription?.dispose()
                subscription = null
            }

        })

        // Same listen and cancel pattern as the record-state channel, relaying the SDK's audio
        // state.
        val aiGlassRecordAudioStateChannel =
            EventChannel(flutterEngine.dartExecutor, aiGlassAudioState)
        aiGlassRecordAudioStateChannel.setStreamHandler(object : EventChannel.StreamHandler {
            private var subscription: Disposable? = null

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                subscription?.dispose()
                subscription = (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.observeAudioState
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            events?.success(it)
                        }
                    ) { }
            }

            override fun onCancel(arguments: Any?) {
                subscription?.dispose()
                subscription = null
            }

        })

        // Same pattern, relaying the video preview state stream.
        val aiGlassRecordPreviewStateChannel =
            EventChannel(flutterEngine.dartExecutor, aiGlassPreviewState)
        aiGlassRecordPreviewStateChannel.setStreamHandler(object : EventChannel.StreamHandler {
            private var subscription: Disposable? = null

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                subscription?.dispose()
                subscription = (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.observeVideoPreviewState
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            events?.success(it)
                        }
                    ) { }
            }

            override fun onCancel(arguments: Any?) {
                subscription?.dispose()
                subscription = null
            }

        })

        // Same pattern, relaying the camera state stream.
        val aiGlassCameraStateChannel =
            EventChannel(flutterEngine.dartExecutor, aiGlassCameraState)
        aiGlassCameraStateChannel.setStreamHandler(object : EventChannel.StreamHandler {
            private var subscription: Disposable? = null

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                subscription?.dispose()
                subscription = (MyApplication.wearKit.rawSDK as SJUniWatch).wmApps.appVideoPreview.observeCameraState
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            events?.success(it)
                        }
                    ) { }
            }

            override fun onCancel(arguments: Any?) {
                subscription?.dispose()
                subscription = null
            }

        })

    }
}

/*
 * Hosts the Flutter UI and wires native features into its engine. When the engine is configured,
 * four channel singletons register themselves, an RTSP player view factory is added, and one
 * MethodChannel is installed. That channel's handler answers queryLocalSongs itself and passes
 * every other call to all four channel singletons in turn. onCreate logs values observed from the
 * shared ABMate repository, and onDestroy resets static fields on MyApplication and clears each
 * channel singleton.
 */
package com.pritezo.aibuds

import android.os.Build
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {

    private val channel = "com.priteZo.soundBuds/native"

    // MethodChannel 实例
    private lateinit var methodChannel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        WareHouseChannel.getInstance(flutterEngine,context).registerChanel()
        ABMateChannel.getInstance(flutterEngine,context).registerChannel()
        StarBurstChannel.getInstance(flutterEngine,context).registerChannel()
        SJGlassChannel.getInstance(flutterEngine).registerChannel()
        // A Flutter platform view created with this view type string is built by
        // RtspPlatformViewFactory over the engine's binary messenger.
        val platformViewRegistry = flutterEngine.platformViewsController.registry
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        platformViewRegistry.registerViewFactory("com.pritezo.aibuds/rtsp_player", RtspPlatformViewFactory(binaryMessenger))
        nativeMethod(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            "tunebudsChina".contains("senwa", ignoreCase = true)) {
            splashScreen.setOnExitAnimationListener { splashScreenView ->
                splashScreenView.remove()
            }
        }
        // Each observer is bound to this activity as its LifecycleOwner, so it stops when the
        // activity is destroyed. If abMateManager or its repository is null, nothing is observed.
        MyApplication.abMateManager?.repository?.skBindResult?.observe(this) {
            Log.d("skBindResult----",it.toString())
        }
        MyApplication.abMateManager?.repository?.skRecordState?.observe(this) {
            Log.d("skRecordState----",it.toString())
        }
        MyApplication.abMateManager?.repository?.skRecordData?.observe(this) {
            Log.d("skRecordData----",it?.size.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        XmlySdkHelper.onMainActivityResume(this)
    }

    private fun nativeMethod(flutterEngine: FlutterEngine){
        // The channel name must match the Dart side exactly, and setting a handler replaces any
        // earlier handler on that name.
        methodChannel = MethodChannel(this.flutterEngine!!.dartExecutor, channel)
        methodChannel.setMethodCallHandler { call, result ->
            if (call.method == "queryLocalSongs") {
                val appContext = applicationContext
                val contentResolver = appContext.contentResolver
                // The query runs on the IO dispatcher so the cursor scan stays off the main
                // thread, and the reply is sent back on Main, where Flutter expects channel
                // results.
                CoroutineScope(Dispatchers.IO).launch {
                    val songs = runCatching { LocalAudioQuery.query(contentResolver) }
                    withContext(Dispatchers.Main) {
                        // runCatching turns any thrown error into a failure. A SecurityException
                        // becomes MissingPermissions and anything else becomes AudioQueryFailed,
                        // with the exception message as the detail.
                        songs.fold(
                            onSuccess = { result.success(it) },
                            onFailure = { error ->
                                val code = when (error) {
                                    is SecurityException -> "MissingPermissions"
                                    else -> "AudioQueryFailed"
                                }
                                result.error(code, error.message, null)
                            },
                        )
                    }
                }
                // Returning here keeps queryLocalSongs from reaching the dispatch below.
                return@setMethodCallHandler
            }
            // Every other call reaches each channel's registerMethod in this fixed order, with the
            // same call and result objects.
            WareHouseChannel.getInstance(flutterEngine, context).registerMethod(call, result)
            ABMateChannel.getInstance(flutterEngine,context).registerMethod(call, result)
            StarBurstChannel.getInstance(flutterEngine, context).registerMethod(call, result)
            SJGlassChannel.getInstance(flutterEngine).registerMethod(call, result)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // These static fields on MyApplication outlive the activity, so they are reset here
        // together with each channel singleton.
        MyApplication.authResult = null
        MyApplication.aiVoiceChat = null
        MyApplication.aiRecognize = null
        MyApplication.ttsPlayEnd = null
        WareHouseChannel.clearInstance()
        ABMateChannel.clearInstance()
        StarBurstChannel.clearInstance()
        SJGlassChannel.clearInstance()
    }
}

/*
 * Runs setup only in the app's main process and shares the resulting BLE client, wearable SDK,
 * managers and Flutter event sinks through companion-object fields. Setup order matters: the
 * lifecycle observer and BLE client must exist before wearkitInit, and abMateSDK, the AB-Mate
 * manager, CoreMonitor and AiKitManager are all derived from wearKit. In any other process the
 * lateinit fields stay unset, so reading them throws.
 */
package com.pritezo.aibuds

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.github.rennelio.tool.system.SystemUtil
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.aibuds.compat.AiKitManager
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.aibuds.earphone.ABMateOTAManager
import com.pritezo.aibuds.files.AppLogger
import com.pritezo.aibuds.files.InterruptedWavRecovery
import com.pritezo.aibuds.function.CoreMonitor
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.apis.WKWearKit
import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.EventChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class MyApplication : FlutterApplication() {

    override fun onCreate() {
        super.onCreate()
        // Other processes of the app skip all setup.
        val name = SystemUtil.getProcessName(this)
        if (name == this.packageName) {
            val file = File(cacheDir, "recordPcm")
            // listFiles returns null when the recordPcm directory is missing or unreadable, so
            // recovery then gets an empty list instead.
            interruptedWavRecovery = InterruptedWavRecovery(file.listFiles()?.asIterable() ?: emptyList())
            AppLogger.init(this)
            initMainProcess()
        }
    }

    private fun initMainProcess() {
        // Its init installs it as the default handler, so no reference is kept.
        MyCrashHandler()
        processLifecycleObserver = MyProcessLifecycleManager()
        // Registered before wearkitInit receives the same observer, so foreground changes reach
        // the SDK from the start.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
        rxBleClient = RxBleClient.create(this)
        wearKit = wearkitInit(this, rxBleClient, processLifecycleObserver)
        // The cast throws ClassCastException if rawSDK is not an AbMateSDK.
        abMateSDK = wearKit.rawSDK as AbMateSDK
        abMateManager = abMateSDK.abMateManager
        // The device's call state goes to the callState channel's listener.
        abMateManager?.repository?.callState?.observeForever { state -> if (state != null) callStateEvent?.success(state) }
        application = this
        abMateOTAManager = ABMateOTAManager()
        SharedPreferenceManager.init(this)
        CoreMonitor(this, wearKit)
        aiKitManager = AiKitManager(this, wearKit, abMateSDK)
    }

    companion object {
        @JvmStatic
        lateinit var wearKit: WKWearKit
        @JvmStatic
        lateinit var rxBleClient: RxBleClient
        @JvmStatic
        lateinit var processLifecycleObserver: MyProcessLifecycleManager

        @JvmStatic
        lateinit var abMateSDK: AbMateSDK
        var abMateManager: ABMateManager? = null
        var abMateOTAManager: ABMateOTAManager? = null

        /**
         * These sinks stay null until set from elsewhere; senders use ?. so events are dropped
         * while a sink is null.
         */
        var aiVoiceChat: EventChannel.EventSink? = null
        var aiRecognize: EventChannel.EventSink? = null
        var callStateEvent: EventChannel.EventSink? = null
        var translateFileInfoEvent: EventChannel.EventSink? = null
        var authResult: EventChannel.EventSink? = null
        var speakerResultEvent: EventChannel.EventSink? = null
        var toastErrorEvent: EventChannel.EventSink? = null
        var customDialProgress: EventChannel.EventSink? = null
        var ttsDataEvent: EventChannel.EventSink? = null
        var ttsPlayEnd: EventChannel.EventSink? = null

        var application:Context? = null

        @JvmStatic
        lateinit var aiKitManager: AiKitManager

        /**
         * Starts empty so reads before onCreate, or in other processes, see no files; only
         * onCreate can replace it.
         */
        var interruptedWavRecovery = InterruptedWavRecovery(emptyList())
            private set


        var authStatus = -1


        /**
         * Built on first access; SupervisorJob keeps one failed child coroutine from cancelling
         * the others.
         */
        val applicationScope by lazy {
            CoroutineScope(SupervisorJob() + Dispatchers.Default)
        }
    }
}

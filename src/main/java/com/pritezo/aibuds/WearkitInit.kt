/*
 * Builds one WKWearKit from four kit builders that share the same Application, lifecycle manager
 * and BLE client. It then installs a process-wide RxJava error handler that skips the exception
 * types the built kit reports as ignorable. The two SDK flags are set first, ahead of every
 * builder.
 */
package com.pritezo.aibuds

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.wearkit.abmate.WKAbMateKit
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.core.buildWKWearKit
import com.pritezo.wearkit.fitcloud.WKFitCloudKit
import com.pritezo.wearkit.prototb.WKProtoTbKit
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.shenju.WKShenJuKit
import io.reactivex.rxjava3.plugins.RxJavaPlugins

fun wearkitInit(
    application: Application,
    rxBleClient: RxBleClient,
    processLifecycleManager: ProcessLifecycleManager
): WKWearKit {
    val kitList = mutableListOf<WKWearKit.Builder>()

    //Customize sdk config if need
    AbMateSDK.BLE_CONNECTION = false
    PbSDK.BLE_CONNECTION = false

    //Init kits
    kitList.apply {
        add(
            WKAbMateKit.Builder(
                application, processLifecycleManager, rxBleClient
            )
        )
        // Only the FitCloud builder also turns on WeChat Pay support; the other three set just
        // language and time.
        add(
            WKFitCloudKit.Builder(
                application, processLifecycleManager, rxBleClient
            )
                .setAutoSetLanguage(true)
                .setAutoSetTime(true)
                .setSupportWeChatPay(true)
        )
        add(
            WKShenJuKit.Builder(
                application, processLifecycleManager, rxBleClient
            )
                .setAutoSetLanguage(true)
                .setAutoSetTime(true)
        )
        add(
            WKProtoTbKit.Builder(
                application, processLifecycleManager, rxBleClient
            )
                .setAutoSetLanguage(true)
                .setAutoSetTime(true)
        )
    }
    val wearKit = buildWKWearKit(kitList)

    //Set RxJava Error Handler
    val handledExceptions = HashSet<Class<out Throwable?>>(wearKit.rxJavaPluginsIgnoreExceptions())
    // RxJavaPlugins holds a single global handler, so each call to wearkitInit replaces the
    // previous handler with one built from the new kit's list.
    RxJavaPlugins.setErrorHandler(RxJavaPluginsErrorHandler(ignoreExceptions = handledExceptions))

    return wearKit
}

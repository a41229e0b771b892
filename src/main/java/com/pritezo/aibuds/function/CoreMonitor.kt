package com.pritezo.aibuds.function

import android.content.Context
import com.pritezo.wearkit.apis.WKWearKit

/**
 * Listens for finder messages from the device and starts or stops the find-phone alert.
 */
class CoreMonitor(private val context: Context, private val wearKit: WKWearKit) {

    val findPhoneManager = FindPhoneManager(context)

    init {
        // Any message other than 1 or 2 is ignored. Repeated 1s call start() again each time.
        wearKit.finderAbility.observeFinderMessage().subscribe {
            when (it) {
                // Device asks to find the phone
                1 -> {
                    findPhoneManager.start()
                }

                // Device ends the find-phone request
                2 -> {
                    findPhoneManager.stop()
                }
            }
        }
    }
}

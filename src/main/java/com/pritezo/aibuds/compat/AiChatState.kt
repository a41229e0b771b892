package com.pritezo.aibuds.compat

import com.pritezo.aibuds.DeviceManager
import com.pritezo.aibuds.MyApplication

/**
 * Tells the connected device the app's AI chat state (0 idle, 1 chatting, 2 the device streams its
 * microphone in Opus): an AbMate device through its manager, a FitCloud device through
 * [DeviceManager].
 */
fun setAIChatState(state: Int) {
    if (MyApplication.aiKitManager.isDeviceAbMateSDK()) {
        MyApplication.abMateManager?.sendAIChatState(state)
    } else {
        DeviceManager.sendAIChatState(state)
    }
}

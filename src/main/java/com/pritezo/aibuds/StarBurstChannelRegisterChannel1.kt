package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import timber.log.Timber

class StarBurstChannelRegisterChannel1 : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // With no manager or repository, nothing is observed.
        MyApplication.abMateManager?.repository?.stateAIChat?.observeForever { integer ->
            Timber.tag("stateAIChat-----").d("$integer")
            // Only state 1 gets a startup log, but every value, 1 or not, reaches events.
            if (integer == 1) {
                Timber.tag("AIChatStartup")
                    .i("startupId=untracked stage=device_trigger_native result=received state=1 source=abmate")
            }
            events?.success(integer)
        }
    }

    override fun onCancel(arguments: Any?) {
    }
}

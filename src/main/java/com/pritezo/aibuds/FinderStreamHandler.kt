/*
 * Connects the wearkit finder message stream to a Flutter event channel. Each listen subscribes on
 * an IO thread and delivers messages and errors on the Android main thread. Cancel disposes the
 * subscription and clears it.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class FinderStreamHandler : EventChannel.StreamHandler {

    private var disposable: Disposable? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Disposes any earlier subscription first, so a repeated listen leaves only one stream
        // feeding a sink.
        disposable?.dispose()
        disposable = DeviceManager.wearkit.finderAbility.observeFinderMessage()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                FinderMessageConsumer(events),
                FinderErrorConsumer(events)
            )
    }

    override fun onCancel(arguments: Any?) {
        // Stop the finder message subscription
        disposable?.dispose()
        disposable = null
    }
}

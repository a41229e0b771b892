/*
 * Streams the device's camera messages to Flutter while a listener is attached. onListen
 * subscribes on the IO scheduler and delivers on the main thread, and onCancel disposes the
 * subscription.
 */
package com.pritezo.aibuds

import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class CameraMessageStreamHandler: EventChannel.StreamHandler{
    private var disposable: Disposable? = null
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // onErrorComplete turns an upstream error into plain completion, so Dart sees the stream
        // end quietly. Each message is logged, then forwarded.
        disposable?.dispose()
        disposable = DeviceManager.wearkit.cameraAbility.observeCameraMessage()
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d("camera===",it.toString())
                // events is captured from this onListen call, so messages go to the sink of the
                // latest listen.
                events?.success(it)
            }, {
                // 如果发生错误,发送错误事件
                events?.error("ERROR", "Error observing camera state", it.message);
            })

    }

    override fun onCancel(arguments: Any?) {
        disposable?.dispose()
        disposable = null
    }
}

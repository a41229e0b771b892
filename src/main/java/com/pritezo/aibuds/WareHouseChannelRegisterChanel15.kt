/*
 * Forwards each value from DeviceManager.observeFindEarphoneState() to the Flutter event sink on
 * the main thread. The subscription is kept so that onCancel can dispose it.
 */
package com.pritezo.aibuds

import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

class WareHouseChannelRegisterChanel15:EventChannel.StreamHandler{
    private var disposable: Disposable? = null
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // retry() with no argument resubscribes after every error, with no limit, so an upstream
        // failure restarts the observation.
        disposable =  DeviceManager.observeFindEarphoneState()
            .observeOn(AndroidSchedulers.mainThread())
            .retry() // 遇到错误时自动重试
            .onErrorComplete() // 将错误转换为完成事件
            .subscribe(
                { value ->
                    if (events != null) {
                        events.success(value)
                    }
                },
                { throwable ->
                    if (events != null) {
                        events.error("-1", "Error observing earphone state info", throwable.message)
                    }
                }
            )
    }

    /**
     * The field is not cleared here, and a later onListen overwrites it.
     */
    override fun onCancel(arguments: Any?) {
        disposable?.dispose()
    }
}

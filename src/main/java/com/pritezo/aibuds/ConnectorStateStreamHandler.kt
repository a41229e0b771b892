/*
 * Streams a combined connection state to Flutter. The adapter-enabled flag and the simplified
 * connector state are merged with combineLatest and reduced by DeviceHelper.combineState. Each
 * result is sent as its toString() text. onListen builds the pipeline and keeps its subscription
 * in disposable, and onCancel disposes it.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.model.FWConnectorState
import com.pritezo.aibuds.utils.DeviceHelper
import com.pritezo.wearkit.base.connector.ConnectorState
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers

class ConnectorStateStreamHandler:EventChannel.StreamHandler{
    /**
     * Holds the single live subscription. It is null before the first listen and after cancel.
     */
    private var disposable: Disposable? = null
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {

        // 创建一个组合的 Observable
        val adapterStateObservable = DeviceManager.wearkit.observeAdapterEnabled(true)
        // Seeding with the current connectorState makes this side emit at once. combineLatest
        // waits for a value from both sources, so it is not held back until the state next
        // changes. distinctUntilChanged drops repeated raw states before they are mapped.
        val fwConnectorStateObservable =
            DeviceManager.wearkit.connector.observeConnectorState()
                .startWithItem(DeviceManager.wearkit.connector.connectorState)
                .distinctUntilChanged()
                .map { state: ConnectorState ->
                    DeviceHelper.simpleState(state)
                }

        val combinedObservable = Observable.combineLatest(
            adapterStateObservable, fwConnectorStateObservable,
            BiFunction { adapterEnabled: Boolean, connectorState: FWConnectorState ->
                DeviceHelper.combineState(
                    adapterEnabled,
                    connectorState
                )
            })

        // 订阅 Observable 并发送状态到事件通道
        disposable?.dispose()
        // The dispose just above stops any earlier subscription before this one replaces it, so a
        // repeated onListen leaves one subscription running. Results are delivered on the main
        // thread, where the sink is called.
        disposable = combinedObservable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state: FWConnectorState ->
                    if (events != null) {
                        events.success(state.toString()) // 发送状态到事件通道
                    }
                },
                { throwable: Throwable -> // 错误处理
                    if (events != null) {
                        events.error("ERROR", "Error observing connector state", throwable.message)
                    }
                }
            )
    }

    override fun onCancel(arguments: Any?) {
        disposable?.dispose()
        disposable = null

    }
}

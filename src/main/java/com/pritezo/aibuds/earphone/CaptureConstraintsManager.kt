/*
 * Keeps a stream of capture constraints in step with the device connection. Each CONNECTED state
 * registers reply callbacks and sends one request, while any other state resets the values to
 * defaults. A generation counter ties each callback to the connection that registered it. Every
 * published value is also copied into a static battery threshold.
 */
package com.pritezo.aibuds.earphone

import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

class CaptureConstraintsManager(
    private val transport: CaptureConstraintsTransport = AbMateCaptureConstraintsTransport()
) {
    private val subject = BehaviorSubject.createDefault(CaptureConstraints.defaults())
    private val accumulator = CaptureConstraintsAccumulator()
    private var connectorDisposable: Disposable? = null
    private var connectionGeneration = 0

    fun observeConstraints(): Observable<CaptureConstraints> {
        // Data-class equality drops repeated identical snapshots, for example a reset that happens
        // while the values are already at their defaults.
        return subject.hide().distinctUntilChanged()
    }

    @Synchronized
    fun start() {
        // Repeat calls are ignored while subscribed; dispose clears this field, so start can
        // subscribe again afterward.
        if (connectorDisposable != null) return
        connectorDisposable = transport.observeConnectorState()
            .distinctUntilChanged()
            .subscribe(
                { state -> onConnectorState(state) },
                { Timber.w(it, "CaptureConstraints connector state error") }
            )
    }

    @Synchronized
    private fun onConnectorState(state: ConnectorState) {
        // Bumping the counter on every state change, disconnects included, makes callbacks from
        // earlier connections stale.
        connectionGeneration += 1
        if (state != ConnectorState.CONNECTED) {
            publish(accumulator.reset())
            return
        }
        val generation = connectionGeneration
        CaptureConstraintsProtocol.INFO_TYPES.forEach { infoType ->
            transport.registerInfoCallback(infoType) { payload ->
                synchronized(this) {
                    // A late reply from an older connection, or one arriving after dispose, is
                    // dropped here.
                    if (generation != connectionGeneration) return@synchronized
                    accumulator.apply(infoType, payload)?.let(::publish)
                }
            }
            transport.addRequiredInfoType(infoType)
        }
        transport.send(CaptureConstraintsProtocol.buildRequest())
    }

    private fun publish(constraints: CaptureConstraints) {
        // Lets code that has no manager reference read the latest threshold.
        minimumBatteryPercent = constraints.minimumBatteryPercent
        subject.onNext(constraints)
    }

    @Synchronized
    fun dispose() {
        connectionGeneration += 1
        connectorDisposable?.dispose()
        connectorDisposable = null
        publish(accumulator.reset())
    }

    companion object {
        @Volatile
        var minimumBatteryPercent: Int = CaptureConstraints.DEFAULT_MINIMUM_BATTERY_PERCENT
            private set
    }
}

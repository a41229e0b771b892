package com.pritezo.wearkit.prototb.internal.builtin

import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * Keeps the cached configs fresh: each time the app comes back to the foreground while the device
 * is connected, the whole config set is read again (changes made on the watch meanwhile).
 */
internal class FeatureManager(
    processLifecycleObserver: ProcessLifecycleObserver,
    private val connector: PbConnector,
) {
    private var refresh: Disposable? = null

    private val foreground: Disposable = processLifecycleObserver.observeIsForeground()
        .skip(1)
        .filter { it && connector.connector.state == ConnectorState.CONNECTED }
        .subscribe {
            refresh?.dispose()
            refresh = connector.sendOperationCompletable(connector.deviceInfoManager)
                .subscribe({}, { Timber.tag(TAG).w(it, "config refresh") })
        }

    /** Stops refreshing. */
    fun reset() {
        foreground.dispose()
        refresh?.dispose()
    }

    private companion object {
        const val TAG = "Pb#Feature"
    }
}

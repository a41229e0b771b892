/*
 * Collects photo data from the ABMate repository's aiPicPackage LiveData into the AiPhotoSource
 * pipeline while the source runs. onStart seeds a replay guard with the LiveData's current value,
 * subscribes to connector state and observes forever. onStop disposes the subscription and removes
 * the observer.
 */
package com.pritezo.aibuds.earphone

import android.content.Context
import androidx.lifecycle.Observer
import com.galvozo.devicemanager.models.AIPicPackage
import com.pritezo.aibuds.MyApplication
import com.pritezo.aikit.audio.AiPhotoSource
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.disposables.Disposable

class AiPhotoSourceAbMate(
    context: Context,
    val manager: ABMateManager,
) : AiPhotoSource(context) {

    private var connectorStateDisposable: Disposable? = null

    /**
     * onStart replaces this with a guard seeded from the value present at start; the observer
     * handles a package only when shouldHandle accepts it.
     */
    private var picPackageReplayGuard = StickyLiveDataReplayGuard<AIPicPackage>(null)

    private val picDataObserver = Observer<AIPicPackage> { aipp ->
        if (aipp == null) {
            return@Observer
        }
        if (!picPackageReplayGuard.shouldHandle(aipp)) {
            return@Observer
        }
        // Status 0 sends any data and then stops normally, and status 1 sends data and keeps
        // listening. Any other status stops the source with an error.
        when (aipp.status) {
            0 -> {
                aipp.picFlow?.let { sendData(it) }
                stop()
            }
            1 -> {
                aipp.picFlow?.let { sendData(it) }
            }
            else -> {
                stop(IllegalStateException("Error photo status"))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val aiPicPackage = manager.repository.aiPicPackage
        // Seeded before observeForever, because registering delivers the current value to the
        // observer straight away.
        picPackageReplayGuard = StickyLiveDataReplayGuard(aiPicPackage.value)
        connectorStateDisposable = MyApplication.abMateSDK.connector.observeConnectorState()
            .subscribe { state ->
                if (state != ConnectorState.CONNECTED) {
                    stop(IllegalStateException("Device disconnected"))
                }
            }
        aiPicPackage.observeForever(picDataObserver)
    }

    override fun onStop(throwable: Throwable?) {
        super.onStop(throwable)
        connectorStateDisposable?.dispose()
        manager.repository.aiPicPackage.removeObserver(picDataObserver)
    }
}

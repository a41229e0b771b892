package com.pritezo.wearkit.prototb.internal.builtin

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * Keeps the device time in step with the phone (autoSetTime): when the phone's time, date or
 * time zone changes while the device is connected, the phone time is sent again. The time at
 * connecting goes with the auth request.
 */
internal class SyncStateNotifier(private val application: Application, private val connector: PbConnector) {

    private var sync: Disposable? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (connector.connector.state != ConnectorState.CONNECTED) return
            sync?.dispose()
            sync = connector.sendOperationCompletable(SystemTimeOperation())
                .subscribe({ Timber.tag(TAG).i("time synced on %s", intent?.action) }, { Timber.tag(TAG).w(it) })
        }
    }

    init {
        application.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        })
    }

    fun release() {
        sync?.dispose()
        application.unregisterReceiver(receiver)
    }

    private companion object {
        const val TAG = "Pb#TimeSync"
    }
}

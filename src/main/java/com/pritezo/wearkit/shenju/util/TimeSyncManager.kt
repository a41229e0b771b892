/*
 * Keeps the watch clock matched to the phone by sending the current time whenever the connector
 * reports CONNECTED and whenever the system broadcasts a time, date or time-zone change. The
 * constructor sets up both triggers and stop removes them. stop should run only once, because
 * unregisterReceiver throws for a receiver that is no longer registered.
 */
package com.pritezo.wearkit.shenju.util

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.shenju.ShenJuConnector
import com.pritezo.wearkit.shenju.ability.base.TimeAbilityImpl
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Predicate
import timber.log.Timber
import java.util.Calendar
import java.util.Locale

class TimeSyncManager(
    private val application: Application,
    private val watch: SJUniWatch,
    connector: ShenJuConnector,
) {

    companion object {
        private const val TAG = "SJ#AutoSetTime"
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.tag(TAG).i("onReceive:%s", intent?.action)
            syncTime()
        }
    }
    private val connectorSubscription: Disposable

    init {
        connectorSubscription = connector.observeConnectorState()
            .filter(ConnectedFilter)
            .subscribe { syncTime() }

        val filter = IntentFilter(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_DATE_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        application.registerReceiver(receiver, filter)
    }

    private object ConnectedFilter : Predicate<ConnectorState> {
        override fun test(state: ConnectorState): Boolean {
            return state === ConnectorState.CONNECTED
        }
    }

    fun stop() {
        application.unregisterReceiver(receiver)
        connectorSubscription.dispose()
    }

    fun syncTime() {
        Timber.tag(TAG).i("syncTime")
        val calendar = Calendar.getInstance(Locale.getDefault())
        // ZONE_OFFSET is the raw zone offset in milliseconds, e.g. 28800000 for UTC+8, passed with
        // the current epoch millis.
        val offset = calendar[Calendar.ZONE_OFFSET]
        val time = TimeAbilityImpl.DateTimeFactory().toDateTime(System.currentTimeMillis(), offset)

        // Errors are swallowed and the Disposable is not kept, so a failed set is neither reported
        // nor retried; the next trigger sends the time again.
        watch.wmApps.appDateTime.setDateTime(time).onErrorComplete().subscribe()
    }
}

/*
 * Reacts to each connector state: the OTA and playback side effects run first, then the state,
 * mapped by the channel, goes to the Flutter sink.
 */
package com.pritezo.aibuds

import android.util.Log
import com.pritezo.wearkit.base.connector.ConnectorState
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

internal class ConnectorStateConsumer(
    private val channel: ABMateChannel,
    private val events: EventChannel.EventSink?,
) : Consumer<ConnectorState> {

    override fun accept(state: ConnectorState) {
        // Any state other than CONNECTED releases the OTA manager and pauses Xmly playback if it
        // is playing; CONNECTED only schedules a resume through the helper.
        if (state != ConnectorState.CONNECTED) {
            MyApplication.abMateOTAManager?.release()
            XmlySdkHelper.pauseIfPlaying()
        } else {
            XmlySdkHelper.scheduleResumeIfInXmlyPage(channel.context)
        }
        Timber.tag("connectState---").d(state.toString())
        Log.d("EventChannel", "DeviceConnectionState changed: $state")
        events?.success(channel.mapConnectorState(state))
    }
}

/*
 * Passes each device speech session to DeviceManager, catching any throwable so a bad session is
 * logged with its scene name instead of ending the subscription.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.apis.model.speech.WKSpeechSession

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object DeviceSpeechSessionConsumer : Consumer<WKSpeechSession> {
    override fun accept(session: WKSpeechSession) {
        try {
            DeviceManager.handleDeviceSpeechSession(session)
        } catch (t: Throwable) {
            Timber.w(
                t, "device speech session handle failed: scene=%s",
                session.scene.name
            )
        }
    }
}

/*
 * Forwards every FindPhoneAudioRoute property and call directly to the wrapped AudioManager, with
 * no version checks, caching or validation. Each read reflects the live system state and each
 * write changes it at once.
 */
package com.pritezo.aibuds.function

import android.media.AudioManager

internal class AndroidFindPhoneAudioRoute(
    private val audioManager: AudioManager
) : FindPhoneAudioRoute {

    override var mode: Int
        get() = audioManager.mode
        set(value) { audioManager.mode = value }

    override var isBluetoothScoOn: Boolean
        get() = audioManager.isBluetoothScoOn
        set(value) { audioManager.isBluetoothScoOn = value }

    override var isSpeakerphoneOn: Boolean
        get() = audioManager.isSpeakerphoneOn
        set(value) { audioManager.isSpeakerphoneOn = value }

    override fun getStreamMaxVolume(streamType: Int): Int =
        audioManager.getStreamMaxVolume(streamType)

    override fun getStreamVolume(streamType: Int): Int =
        audioManager.getStreamVolume(streamType)

    /**
     * FindPhoneAudioRouteController always passes 0 as flags, so no volume UI flag is requested.
     */
    override fun setStreamVolume(streamType: Int, volume: Int, flags: Int) {
        audioManager.setStreamVolume(streamType, volume, flags)
    }

    override fun stopBluetoothSco() {
        audioManager.stopBluetoothSco()
    }
}

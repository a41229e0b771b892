/*
 * Abstracts the AudioManager state that FindPhoneAudioRouteController reads, saves and restores:
 * the mode, the SCO and speakerphone flags, and the stream volume.
 */
package com.pritezo.aibuds.function

interface FindPhoneAudioRoute {
    var mode: Int
    var isBluetoothScoOn: Boolean
    var isSpeakerphoneOn: Boolean

    fun getStreamMaxVolume(streamType: Int): Int
    fun getStreamVolume(streamType: Int): Int
    fun setStreamVolume(streamType: Int, volume: Int, flags: Int)
    fun stopBluetoothSco()
}

package com.pritezo.aibuds.function

import android.media.AudioManager

internal class FindPhoneAudioRouteController(
    private val route: FindPhoneAudioRoute,
    private val streamType: Int = AudioManager.STREAM_MUSIC,
    private val findPhoneMode: Int = AudioManager.MODE_IN_COMMUNICATION,
) {

    private data class AudioRouteSnapshot(
        val mode: Int,
        val isBluetoothScoOn: Boolean,
        val isSpeakerphoneOn: Boolean
    )

    /**
     * Non-null only between a switch and the next restore.
     */
    private var snapshot: AudioRouteSnapshot? = null
    private var restoreVolume: Int? = null

    /**
     * Route audio to the phone's own speaker so the find-phone sound plays on the phone.
     *
     * On the first call, remembers the current audio state and raises the volume if needed.
     * Then switches the audio mode, shuts down Bluetooth SCO and turns the speakerphone on.
     */
    fun switchToFindPhoneRoute() {
        // Only the first switch takes a snapshot. A repeated switch would otherwise save the
        // find-phone route itself as the state to restore.
        if (snapshot == null) {
            snapshot = AudioRouteSnapshot(
                mode = route.mode,
                isBluetoothScoOn = route.isBluetoothScoOn,
                isSpeakerphoneOn = route.isSpeakerphoneOn
            )
            saveAndRaiseVolumeIfNeeded()
        }

        // Set to communication mode so the sound stream uses call volume routing
        route.mode = findPhoneMode
        // Shut down the Bluetooth SCO link to force playback out of the phone’s earpiece/speaker
        route.stopBluetoothSco()
        route.isBluetoothScoOn = false
        // Activate the phone’s own speaker
        route.isSpeakerphoneOn = true
    }

    /**
     * Restore the volume and audio state saved before switching to the find-phone route.
     */
    fun restoreAfterFindPhone() {
        // Volume is restored before mode and routing. restoreVolume is null when the volume was
        // never raised, so it is left untouched.
        restoreVolume?.let { oldVolume ->
            route.setStreamVolume(
                streamType,
                oldVolume,
                0
            )
        }
        restoreVolume = null

        // Only the SCO flag is set back. The link shut down by stopBluetoothSco is not restarted
        // here.
        snapshot?.let { old ->
            route.mode = old.mode
            route.isBluetoothScoOn = old.isBluetoothScoOn
            route.isSpeakerphoneOn = old.isSpeakerphoneOn
        }
        snapshot = null
    }

    /**
     * Raise the volume to 2 steps below max if it is lower, remembering the original volume.
     */
    private fun saveAndRaiseVolumeIfNeeded() {
        val maxVol = route.getStreamMaxVolume(streamType)
        val currentVol = route.getStreamVolume(streamType)
        // With max 15 the target is 13. Current 10 is raised to 13 and later restored to 10, while
        // current 14 is left as is.
        val targetVol = maxVol - 2
        if (currentVol < targetVol) {
            restoreVolume = currentVol
            route.setStreamVolume(
                streamType,
                targetVol,
                0
            )
        } else {
            restoreVolume = null
        }
    }
}

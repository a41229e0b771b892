/*
 * Adapts AudioManager's communication-device API, which exists only from Android S (API 31), to
 * DialogueAudioRoute. On older releases the reads return an empty list or null, the clear call
 * does nothing, and the set call returns false.
 */
package com.pritezo.aibuds.function

import android.media.AudioManager
import android.os.Build

class AndroidDialogueAudioRoute(
    private val audioManager: AudioManager
) : DialogueAudioRoute {

    override val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    override val availableCommunicationDevices: List<DialogueCommunicationDevice>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.availableCommunicationDevices.map {
                DialogueCommunicationDevice(id = it.id, type = it.type)
            }
        } else {
            emptyList()
        }

    override val currentCommunicationDeviceType: Int?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.type
        } else {
            null
        }

    override fun setCommunicationDevice(device: DialogueCommunicationDevice): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false
        }
        // AudioManager needs its own device object, so the plain device is matched back to it by
        // id. An id that is no longer listed returns false.
        val audioDevice = audioManager.availableCommunicationDevices.firstOrNull {
            it.id == device.id
        } ?: return false
        return audioManager.setCommunicationDevice(audioDevice)
    }

    override fun clearCommunicationDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
    }
}

/*
 * Abstracts communication-device routing so DialogueAudioRouteController can work against
 * AudioManager or any other implementation.
 */
package com.pritezo.aibuds.function

interface DialogueAudioRoute {
    val sdkInt: Int
    val availableCommunicationDevices: List<DialogueCommunicationDevice>
    val currentCommunicationDeviceType: Int?

    fun setCommunicationDevice(device: DialogueCommunicationDevice): Boolean
    fun clearCommunicationDevice()
}

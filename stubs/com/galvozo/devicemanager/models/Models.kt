// Stand-in for the galvozo device manager's models (vendor SDK, not served): the values that the
// device reports, with the fields that the code reads and that are handed on to Flutter as JSON.
package com.galvozo.devicemanager.models

/** Battery percentages; -1 where a side does not report. */
data class DevicePower(val leftPower: Int, val rightPower: Int, val casePower: Int)

data class GlassVolume(val mode: Int, val volume: Int)

/** An equalizer setting: its mode and one gain per band. */
class RemoteEqSetting(val mode: Byte, val gains: ByteArray)

data class BassEngineRange(val min: Int, val max: Int)

data class Multipoint(val enabled: Boolean, val connectedDevices: Int)

data class LeAudioBisItem(val id: Int, val name: String)

/** The device's capability bits. */
data class DeviceCapacities(val flags: Int)

/** One piece of a photo from the glasses: status 1 more follows, 0 the last piece, else an error. */
class AIPicPackage(val status: Int, val picFlow: ByteArray?)

data class PicUnderStandModel(val requestId: String, val path: String)

/** Storage of the glasses in bytes. */
data class SpaceInfoMode(val totalSpace: Long, val freeSpace: Long)

/** The camera's upgrade: state (1 downloading, 2 install starts, 3 installing, 4 installed) and progress in percent. */
data class CameraOtaStateMode(val state: Int, val progress: Int) {
    val isStartInstall: Boolean get() = state == 2
    val isInstalling: Boolean get() = state == 3
    val isInstallEnd: Boolean get() = state == 4
}

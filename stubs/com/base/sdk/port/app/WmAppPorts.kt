// Stand-in for the glasses/watch vendor SDK's app port types (com.base.sdk.port.app), not served.
package com.base.sdk.port.app

abstract class AbAppPhone {
    enum class PhoneAction { CALL, HANG_UP }
}

enum class WMCameraFlashMode { WMCameraFlashModeOff, WMCameraFlashModeAuto, WMCameraFlashModeOn }

enum class WMCameraPosition { WMCameraPositionRear, WMCameraPositionFront }

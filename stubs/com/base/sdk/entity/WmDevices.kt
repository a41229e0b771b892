// Stand-in for the glasses/watch vendor SDK's device kinds (com.base.sdk.entity), not served.
package com.base.sdk.entity

/** How a bind starts; the wire value is the ordinal. */
enum class BindType { DISCOVERY, SCAN_QR, CONNECT_BACK }

enum class WmDeviceModel { SJ_WATCH }

/** The device the app works with. */
data class WmDevice(val model: WmDeviceModel)

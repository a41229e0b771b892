// Stand-in for the glasses/watch vendor SDK's discovery entities (com.base.sdk.entity.common), not
// served.
package com.base.sdk.entity.common

import android.bluetooth.BluetoothDevice
import java.util.concurrent.TimeUnit

enum class WmTimeUnit(val unit: TimeUnit) { MILLISECONDS(TimeUnit.MILLISECONDS), SECONDS(TimeUnit.SECONDS) }

/** A device a discovery found, with its signal strength. */
data class WmDiscoverDevice(val device: BluetoothDevice, val rss: Int)

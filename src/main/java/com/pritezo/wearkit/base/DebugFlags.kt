/*
 * Defines debug pull-type codes and one mutable, process-wide selection that starts at the default
 * code.
 */
package com.pritezo.wearkit.base

internal object DebugFlags {

    const val DEBUG_PULL_TYPE_DEFAULT = 0
    const val DEBUG_PULL_TYPE_BLE = 1
    const val DEBUG_PULL_TYPE_P2P = 2
    const val DEBUG_PULL_TYPE_AP = 3
    const val DEBUG_PULL_TYPE_STATION = 4

    var debugPullType: Int = DEBUG_PULL_TYPE_DEFAULT
}

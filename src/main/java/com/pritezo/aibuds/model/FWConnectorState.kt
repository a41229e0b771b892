/*
 * Seven connector states whose declaration order fixes their ordinals, so reordering the constants
 * changes ordinal and compareTo results.
 */
package com.pritezo.aibuds.model

enum class FWConnectorState {
    NO_DEVICE, BT_DISABLED, DISCONNECTED, PRE_CONNECTING, CONNECTING, PRE_CONNECTED, CONNECTED
}

package com.pritezo.wearkit.apis.model.core

/**
 * The kinds of devices, one kit each.
 */
enum class WKDeviceType {
    FIT_CLOUD,
    FLY_WEAR,
    SHEN_JU,
    PROTO_TB,
    AB_MATE,
}

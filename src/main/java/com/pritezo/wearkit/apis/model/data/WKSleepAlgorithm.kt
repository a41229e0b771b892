package com.pritezo.wearkit.apis.model.data

/** The ways a day's sleep items are turned into a [WKSleepDaily]; each kit's devices use one. */
enum class WKSleepAlgorithm {
    FITCLOUD_DEFAULT,
    FITCLOUD_NAP,
    FLYWEAR_DEFAULT,
    FLYWEAR_ORAIMO,
    SHENJU_DEFAULT,
}

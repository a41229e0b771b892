package com.pritezo.fitcloud.sdk.v2.features

/** A feature built on the connector that holds resources until the connector is released. */
interface FcFeature {
    fun release()
}

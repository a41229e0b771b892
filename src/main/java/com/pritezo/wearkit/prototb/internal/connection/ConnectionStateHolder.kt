package com.pritezo.wearkit.prototb.internal.connection

/**
 * Settings shared by the kit's connections.
 */
internal object ConnectionStateHolder {
    /** When on, every frame sent and received is logged in hex. */
    @Volatile
    var debug: Boolean = false
}

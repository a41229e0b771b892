package com.pritezo.wearkit.base.connector

/**
 * The states of a connector, in the order a connection goes through them, so that
 * `state >= PRE_CONNECTED` means the link is up.
 */
enum class ConnectorState {
    /** No link, and none being made. */
    DISCONNECTED,

    /** An attempt failed and the next one waits for its retry time. */
    PRE_CONNECTING,

    /** The link is being made. */
    CONNECTING,

    /** The link is up and the pre-connected operations run. */
    PRE_CONNECTED,

    /** The link is up and ready. */
    CONNECTED,
}

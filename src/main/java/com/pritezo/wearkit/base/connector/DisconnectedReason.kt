/*
 * Lists, as plain constants, the reasons a connector can give for being disconnected.
 */
package com.pritezo.wearkit.base.connector

/**
 * The public form of [DisconnectedCause].
 */
enum class DisconnectedReason {
    ERROR_UNKNOWN,
    INIT_STATE,
    BT_DISABLED,
    ACTIVE_CLOSE,
    DISCONNECT_TEMPORARY,
    DISCONNECT_DFU,
    AUTH_LOGIN_FAILED,
    AUTH_BIND_FAILED,
    AUTO_RECONNECT_DISABLED,
}

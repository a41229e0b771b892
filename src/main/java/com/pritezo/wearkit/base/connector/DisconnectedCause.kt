package com.pritezo.wearkit.base.connector

/**
 * Why a connector is disconnected. [isAllowAutoReconnect] tells whether the connector may connect
 * again by itself (when the adapter turns on, the app comes to the foreground or the screen turns on).
 */
sealed class DisconnectedCause {

    abstract fun isAllowAutoReconnect(): Boolean

    /** No connection was made yet. */
    object InitState : DisconnectedCause() {
        override fun isAllowAutoReconnect() = true
        override fun toString() = "InitState"
    }

    /** The Bluetooth adapter is off. */
    object BtDisabled : DisconnectedCause() {
        override fun isAllowAutoReconnect() = true
        override fun toString() = "BtDisabled"
    }

    /** The connector was closed and forgot its device. */
    object ActiveClose : DisconnectedCause() {
        override fun isAllowAutoReconnect() = false
        override fun toString() = "ActiveClose"
    }

    /** The attempts ended because auto reconnect is disabled. */
    object AutoReconnectDisabled : DisconnectedCause() {
        override fun isAllowAutoReconnect() = false
        override fun toString() = "AutoReconnectDisabled"
    }

    /** The link was dropped on request; the device is kept. */
    class ActiveDisconnect(
        private val allowAutoReconnect: Boolean,
        val customType: Int,
    ) : DisconnectedCause() {
        override fun isAllowAutoReconnect() = allowAutoReconnect
        override fun toString() = "ActiveDisconnect(allowAutoReconnect=$allowAutoReconnect, customType=$customType)"
    }

    /** The device refused the connection (for example the authentication failed). */
    class Interrupted(val cause: InterruptedConnectionException) : DisconnectedCause() {
        override fun isAllowAutoReconnect() = false
        override fun toString() = "Interrupted($cause)"
    }

    /** The attempts failed for another reason. */
    class ErrorUnknown(val cause: Throwable) : DisconnectedCause() {
        override fun isAllowAutoReconnect() = true
        override fun toString() = "ErrorUnknown($cause)"
    }
}

package com.pritezo.wearkit.base.connector

enum class AuthMode {
    /** Bind the device to the user, which the user confirms on the device. */
    BIND,

    /** Log in to a device already bound to the user. */
    LOGIN,

    /** Log in, and bind when the device asks for it. */
    AUTO,
}

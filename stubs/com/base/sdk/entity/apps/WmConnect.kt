// Stand-in for the glasses/watch vendor SDK's connection states (com.base.sdk.entity.apps), not
// served.
package com.base.sdk.entity.apps

/** The link's state, then the bind's result on it. */
enum class WmConnectState {
    DISCONNECTED, CONNECTING, CONNECTED, BIND_SUCCESS, BIND_FAIL_RESET, BIND_FAIL_TIME_OUT
}

data class WmConnectStateInfo(val state: WmConnectState)

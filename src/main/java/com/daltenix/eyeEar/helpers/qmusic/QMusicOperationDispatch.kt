/*
 * Next step for an operation, chosen from connection and authorization state.
 */
package com.daltenix.eyeEar.helpers.qmusic

internal enum class QMusicOperationDispatch {
    BIND_SERVICE,
    WAIT_FOR_AUTHORIZATION,
    EXECUTE,
}

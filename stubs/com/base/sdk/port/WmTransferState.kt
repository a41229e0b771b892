// Stand-in for the glasses/watch vendor SDK's transfer state (com.base.sdk.port), not served.
package com.base.sdk.port

import java.io.File

enum class State { PRE_TRANSFER, TRANSFERRING, SUCCESS, FAIL }

/** Where a transfer of [total] bytes stands: its state, its progress in percent and its file. */
class WmTransferState(val total: Int) {
    var state: State = State.PRE_TRANSFER
    var progress: Int = 0
    var sendingFile: File? = null

    override fun toString(): String = "WmTransferState(total=$total, state=$state, progress=$progress, sendingFile=$sendingFile)"
}

package com.pritezo.aikit.starburst

import com.pellanex.sdk.core.device.bt.BleMsgManager

/**
 * Restores the SDK-global app/device auth command to its default value and
 * returns the value that was set before.
 */
internal object StarBurstBtAuthCmdReset {

    const val DEFAULT_CMD = 0x4F

    /**
     * Reads before writing, so the old value is returned even if it already equals the default.
     */
    fun resetToDefault(): Int {
        val previous = BleMsgManager.sBaseCmdAppDeviceAuth
        BleMsgManager.sBaseCmdAppDeviceAuth = DEFAULT_CMD
        return previous
    }
}

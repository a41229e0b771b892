package com.pritezo.fitcloud.sdk.exception

/** The device refused to start a data sync; [reason] is the code it answered. */
class FcSyncStartFailedException(val reason: Int) : FcException("Sync start failed, reason:$reason")

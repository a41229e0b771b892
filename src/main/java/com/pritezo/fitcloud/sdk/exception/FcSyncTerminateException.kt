package com.pritezo.fitcloud.sdk.exception

/** A data sync that ended before all its data came; [reason] tells why. */
class FcSyncTerminateException(val reason: Int) : FcException("Sync terminated, reason:$reason")

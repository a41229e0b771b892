package com.pritezo.fitcloud.sdk.exception

/** A data sync was asked for while another one runs. */
class FcSyncBusyException : FcException("Sync is busy")

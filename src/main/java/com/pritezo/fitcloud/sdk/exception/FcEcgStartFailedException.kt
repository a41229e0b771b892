package com.pritezo.fitcloud.sdk.exception

/** The device did not start the ECG measurement. */
class FcEcgStartFailedException : FcException("ECG start failed")

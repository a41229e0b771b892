package com.pritezo.fitcloud.sdk.exception

/** The base of the watch SDK's exceptions. */
open class FcException : RuntimeException {
    constructor() : super()
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}

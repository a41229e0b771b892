/*
 * Signals an unsupported feature. It takes only an optional message and never a cause.
 */
package com.pritezo.fitcloud.sdk.exception

class FcUnSupportFeatureException : FcException {
    constructor() : super()
    constructor(message: String?) : super(message)
}

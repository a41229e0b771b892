/*
 * Wraps an HTTP status and reason, formatted as "HTTP <code> <message>".
 */
package com.pritezo.fitcloud.sdk.exception

class FcHttpException(
    val responseCode: Int,
    val responseMessage: String?
) : FcException("HTTP $responseCode $responseMessage")

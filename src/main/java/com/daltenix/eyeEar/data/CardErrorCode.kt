/*
 * Fixed string codes for card errors, covering location problems, rate limiting, MCP timeouts and
 * errors, unavailable service, unsupported cards and empty data.
 */
package com.daltenix.eyeEar.data

object CardErrorCode {
    const val LOCATION_REQUIRED = "location_required"
    const val LOCATION_FAILED = "location_failed"
    const val RATE_LIMITED = "rate_limited"
    const val MCP_TIMEOUT = "mcp_timeout"
    const val MCP_ERROR = "mcp_error"
    const val SERVICE_UNAVAILABLE = "service_unavailable"
    const val UNSUPPORTED_CARD = "unsupported_card"
    const val DATA_EMPTY = "data_empty"
}

/*
 * Values of the envelope type field that CardEnvelope's checks compare against.
 */
package com.daltenix.eyeEar.data

object CardEventType {
    const val LOADING = "response.card.loading"
    const val DATA = "response.card.data"
    const val ERROR = "response.card.error"
}

/*
 * Wraps a single sequence number.
 */
package com.pritezo.aikit.mltcloud.internal

internal data class MltFinalReservation(val sequence: Long)

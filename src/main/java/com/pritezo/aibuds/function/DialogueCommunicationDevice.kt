/*
 * Platform-free form of a communication device, holding its id for selection and its type for
 * matching.
 */
package com.pritezo.aibuds.function

data class DialogueCommunicationDevice(
    val id: Int,
    val type: Int,
)

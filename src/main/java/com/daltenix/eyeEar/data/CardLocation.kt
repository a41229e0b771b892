/*
 * Holds coordinates as optional strings, each defaulting to null.
 */
package com.daltenix.eyeEar.data

data class CardLocation(val longitude: String? = null, val latitude: String? = null)

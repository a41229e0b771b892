/*
 * Parcelize generates the Parcel code, so this result can be passed between Android components.
 */
package com.daltenix.ctc.base

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SmartRecognizeAsrResult(
    val text: String,
    val status: String,//识别状态
    val language: String,
    val index: Int
) : Parcelable

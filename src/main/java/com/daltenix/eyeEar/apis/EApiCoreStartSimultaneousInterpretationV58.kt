/*
 * A lambda that takes a network state and detail and does nothing with either.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.mluo.MluoNetworkDetail
import com.daltenix.eyeEar.helpers.mluo.MluoNetworkState

val EApiCoreStartSimultaneousInterpretationV58: (MluoNetworkState, MluoNetworkDetail) -> Unit = { _, _ -> }

/*
 * A no-argument lambda that does nothing when invoked.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationByMicrophone2: () -> Unit = {}

/*
 * A no-argument lambda that does nothing when invoked.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationByMsSdk2: () -> Unit = {}

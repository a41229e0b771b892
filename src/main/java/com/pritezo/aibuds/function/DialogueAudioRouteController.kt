/*
 * Chooses the dialogue audio output: routeToSpeaker selects the device whose type matches
 * builtInSpeakerType, while routeToGlasses and reset both clear any explicit device. Every request
 * goes through changeRoute, which logs the state before and after and turns exceptions into false.
 * Below modernRoutingApi, no device calls are made and success is reported.
 */
package com.pritezo.aibuds.function

import android.os.Build

internal class DialogueAudioRouteController(
    private val route: DialogueAudioRoute,
    private val builtInSpeakerType: Int,
    private val modernRoutingApi: Int = Build.VERSION_CODES.S,
    private val log: (String) -> Unit = {},
) {

    fun routeToSpeaker(): Boolean = changeRoute("speaker") {
        if (route.sdkInt < modernRoutingApi) return@changeRoute true
        val speaker = route.availableCommunicationDevices.firstOrNull {
            it.type == builtInSpeakerType
        } ?: return@changeRoute false
        route.setCommunicationDevice(speaker)
    }

    fun routeToGlasses(): Boolean = clearExplicitRoute("glasses")
    fun reset(): Boolean = clearExplicitRoute("reset")

    private fun clearExplicitRoute(request: String): Boolean = changeRoute(request) {
        if (route.sdkInt >= modernRoutingApi) route.clearCommunicationDevice()
        true
    }

    private fun changeRoute(request: String, action: () -> Boolean): Boolean {
        val before = describeState()
        // A thrown exception yields false and is added to the log line instead of propagating.
        val result = runCatching { action() }
        log(
            "request=$request, success=${result.getOrDefault(false)}, " +
                "before={$before}, after={${describeState()}}" +
                result.exceptionOrNull()?.let { ", error=${it.javaClass.simpleName}:${it.message}" }.orEmpty()
        )
        return result.getOrDefault(false)
    }

    private fun describeState(): String = runCatching {
        "sdkInt=${route.sdkInt}, currentDeviceType=${route.currentCommunicationDeviceType}, " +
            "availableDeviceTypes=${route.availableCommunicationDevices.map { it.type }}"
    }.getOrElse {
        "sdkInt=${route.sdkInt}, stateUnavailable=${it.javaClass.simpleName}:${it.message}"
    }
}

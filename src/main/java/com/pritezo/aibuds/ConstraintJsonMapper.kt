package com.pritezo.aibuds

import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint

import io.reactivex.rxjava3.functions.Function

/**
 * Replaces the constraint's templates with their cached versions and serializes the
 * result to JSON. If any template still points to an http(s) uri, the resources cache
 * is cleared so that it is requested again next time.
 */
internal object ConstraintJsonMapper : Function<WKDialStyleConstraint, String> {

    override fun apply(constraint: WKDialStyleConstraint): String {
        val keptTemplates = constraint.templates.map { DeviceManager.cachedTemplate(it) }
        var remoteDropped = false
        for (t in keptTemplates) {
            val scheme = t.uri.scheme
            // A null or empty scheme never clears the cache. The match ignores case, so HTTPS
            // counts as well.
            if (!scheme.isNullOrEmpty() && scheme.startsWith("http", ignoreCase = true)) {
                remoteDropped = true
                break
            }
        }
        if (remoteDropped) {
            // Locks on DeviceManager, the same monitor ResourcesCacheReset uses, so the two writes
            // to resourcesCache never interleave.
            synchronized(DeviceManager) { DeviceManager.resourcesCache = null }
        }
        // Remote templates stay in the JSON even when the cache is cleared.
        val rewritten = constraint.copy(templates = keptTemplates)
        return DeviceManager.gson.toJson(rewritten)
    }

}

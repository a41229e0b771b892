package com.pritezo.aibuds

import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources

import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Function

/**
 * Requests the dial style constraint for the given resources from the device.
 */
internal object DialConstraintRequester : Function<WKDialStyleResources, SingleSource<out WKDialStyleConstraint>> {
    override fun apply(it: WKDialStyleResources): SingleSource<out WKDialStyleConstraint> {
        // The SingleSource is returned unchanged, so a failed device request reaches the
        // subscriber and is not handled here.
        return DeviceManager.wearkit.dialStyleAbility.requestConstraint(it)
    }
}

/*
 * Turns a device's dial style resources into a WKDialStyleConstraint wrapped in an
 * already-resolved Single. Constraint resources convert themselves against the device shape, and
 * any other resources get one style per image, each sized to the full screen.
 */
package com.pritezo.wearkit.shenju.ability.dial

import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import io.reactivex.rxjava3.core.Single

internal object DialStyleConstraintMapper {

    fun buildConstraint(
        deviceInfo: WKDeviceInfo,
        styleResources: WKDialStyleResources
    ): Single<WKDialStyleConstraint> {
        return when (styleResources) {
            is WKDialStyleResources.ConstraintResources -> {
                Single.just(styleResources.toConstraint(deviceInfo.shape))
            }
            else -> {
                // With a 466x466 shape, three image URIs give three 466x466 styles in image order,
                // and no images give an empty style list.
                val styles = styleResources.images.map { uri ->
                    WKDialStyleConstraint.Style(
                        uri,
                        deviceInfo.shape.width,
                        deviceInfo.shape.height
                    )
                }
                Single.just(
                    WKDialStyleConstraint(
                        styles,
                        styleResources.templates,
                        null,
                        true
                    )
                )
            }
        }
    }
}

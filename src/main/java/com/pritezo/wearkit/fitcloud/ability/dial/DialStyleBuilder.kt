/*
 * Builds the layout constraint for a custom dial style. Constraint resources are converted
 * directly. Otherwise, the first template file is parsed on the IO scheduler to get the module
 * size and positions. If parsing yields nothing, a default is derived from proportions of the
 * device screen shape.
 */
package com.pritezo.wearkit.fitcloud.ability.dial

import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.apis.model.config.WKDeviceInfo
import com.pritezo.wearkit.apis.model.dial.BaseDialStyleResources
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.apis.model.file.WKResources
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

object DialStyleBuilder {

    fun loadConstraint(
        rawSDK: FcSDK,
        deviceInfo: WKDeviceInfo,
        styleResources: WKDialStyleResources
    ): Single<WKDialStyleConstraint> {
        // ConstraintResources already carry their layout, so there is no parsing and no thread
        // switch.
        return if (styleResources is WKDialStyleResources.ConstraintResources) {
            Single.just(styleResources.toConstraint(deviceInfo.shape))
        } else {
            // 286: device feature code passed on to the template parser
            val strict =
                rawSDK.connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GUI)
            // At least one template is required. first() runs eagerly on the caller's thread, so
            // an empty list throws here instead of failing through the Single.
            val firstTemplate = styleResources.templates.first()
            // fromCallable defers the file parsing until subscription, and subscribeOn runs it on
            // the io scheduler.
            Single.fromCallable {
                resolveConstraint(rawSDK, firstTemplate, strict, deviceInfo, styleResources)
            }.subscribeOn(Schedulers.io())
        }
    }

    private fun resolveConstraint(
        rawSDK: FcSDK,
        firstTemplate: WKResources,
        strict: Boolean,
        deviceInfo: WKDeviceInfo,
        styleResources: WKDialStyleResources
    ): WKDialStyleConstraint {

        // A null parse result switches to the shape-based default. The strict flag comes from the
        // device's GUI feature support.
        val templateInfo = DialTemplateParser.parseFromUri(rawSDK.application, firstTemplate.uri, strict)
            ?: return createDefaultConstraint(deviceInfo, styleResources)

        // Every image gets the same module width and height taken from the parsed template. All
        // templates are passed through unchanged.
        return WKDialStyleConstraint(
            styleResources.images.map { WKDialStyleConstraint.Style(it, templateInfo.moduleWidth, templateInfo.moduleHeight) },
            styleResources.templates,
            templateInfo.positions,
            false,
        )
    }

    /**
     * On a circular 466x466 screen this gives module 130x74 at x 55, y 93. On a 240x280 rectangle
     * it gives module 60x35 at x 28, y 56. toInt() truncates each product.
     */
    private fun createDefaultConstraint(info: WKDeviceInfo, dialStyleResources: WKDialStyleResources): WKDialStyleConstraint {
        val shape = info.shape
        val moduleWidth: Int
        val moduleHeight: Int
        if (shape.isShapeCircle) {
            moduleWidth = (shape.width * 0.28f).toInt()
            moduleHeight = (shape.height * 0.16f).toInt()
        } else {
            moduleWidth = (shape.width * 0.25f).toInt()
            moduleHeight = (shape.height * 0.128f).toInt()
        }
        // The left offset and top offset use the same ratios for both shapes.
        val realX = (shape.width * 0.12f).toInt()
        val topY = (shape.height * 0.2f).toInt()

        return BaseDialStyleResources(
            dialStyleResources.images,
            dialStyleResources.templates,
            moduleWidth,
            moduleHeight,
            realX,
            topY,
        ).toConstraint(shape)
    }
}

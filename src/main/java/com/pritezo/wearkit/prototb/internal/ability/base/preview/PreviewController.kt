/*
 * Defines a preview stream that is started at a quality level, receives images or encoded data,
 * and is stopped.
 */
package com.pritezo.wearkit.prototb.internal.ability.base.preview

import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import io.reactivex.rxjava3.core.Completable

interface PreviewController {
    fun start(quality: Int): Completable
    fun stop()
    fun onImage(image: WKImageProxy)

    /**
     * Feeds encoded frame data. No-op by default.
     */
    fun onData(type: Int, data: ByteArray) {}
}

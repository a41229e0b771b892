/*
 * Declares an abstract video preview port. Toggle commands for audio, preview, shooting and
 * picture return a Single<Int>. Current states are read once as a Single<Boolean>. Ongoing changes
 * arrive as Int observables alongside a WmVideoFrameInfo frame stream, and respondDevicePreview
 * passes whether the app is in front.
 */
package com.base.sdk.port.app

import com.base.sdk.entity.apps.WmVideoFrameInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

abstract class AbVideoPreview {
    abstract fun toggleAudio(open: Boolean): Single<Int>
    abstract fun toggleVideoPreview(open: Boolean): Single<Int>
    abstract fun toggleVideoPreviewShoot(open: Boolean): Single<Int>
    abstract fun toggleVideoPreviewPicture(): Single<Int>

    abstract fun respondDevicePreview(isAppFront: Boolean)

    abstract val videoPreviewState: Single<Boolean>
    abstract val videoPreviewShootState: Single<Boolean>
    abstract val audioState: Single<Boolean>

    abstract val observeVideoFrame: Observable<WmVideoFrameInfo>
    abstract val observeCameraState: Observable<Int>
    abstract val observeAudioState: Observable<Int>
    abstract val observeVideoPreviewState: Observable<Int>
    abstract val observeVideoPreviewShootState: Observable<Int>
}

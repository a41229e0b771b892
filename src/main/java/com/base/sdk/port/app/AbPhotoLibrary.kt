/*
 * Declares an abstract photo library port. Its letDevice* commands each return a Single<Int>.
 * Image elements or names arrive as WmVideoFrameInfo on one observable, and element counts arrive
 * on another.
 */
package com.base.sdk.port.app

import com.base.sdk.entity.apps.WmVideoFrameInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

abstract class AbPhotoLibrary {

    abstract fun letDeviceSendPhotoNames(): Single<Int>
    abstract fun letDeviceSendPhotoByElementIndex(index: Int): Single<Int>
    abstract fun letDeviceSendPhotoElementCount(name: String): Single<Int>
    abstract fun letDeviceEndSendPhotoState(): Single<Int>
    abstract fun letDeviceDelPhoto(name: String): Single<Int>
    abstract val observeImgElementOrImgNames: Observable<WmVideoFrameInfo>
    abstract val observeDeviceTakePhotoElementCount: Observable<Int>
}

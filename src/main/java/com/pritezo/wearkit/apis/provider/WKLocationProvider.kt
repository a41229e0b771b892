package com.pritezo.wearkit.apis.provider

import com.pritezo.wearkit.apis.model.gps.WKEpoFileInfo
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.model.gps.WKLocationObserveOptions
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** The phone's location, which the app hands to the kits (for GPS hot start and sport tracks). */
interface WKLocationProvider {

    /** The current location, empty when there is none. */
    fun requestLocation(): Single<Optional<WKLocation>>

    /** The location as it changes, about every [options] interval. */
    fun observeLocation(options: WKLocationObserveOptions): Observable<Optional<WKLocation>>
}

/** Where the app gets the EPO data from, in place of the kit's own server. */
interface WKEpoFileProvider {

    /** The EPO files for a device that takes GNSS data ([isGnss]) or plain EPO. */
    fun requestEpoInfo(isGnss: Boolean): Single<Optional<WKEpoFileInfo>>
}

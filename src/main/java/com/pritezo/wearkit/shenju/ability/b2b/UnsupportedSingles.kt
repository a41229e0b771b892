/*
 * Builds a Single of any non-null type that fails with a new WKUnsupportedException.
 */
package com.pritezo.wearkit.shenju.ability.b2b

import com.pritezo.wearkit.apis.exception.WKUnsupportedException

import io.reactivex.rxjava3.core.Single

object UnsupportedSingles {
    fun <T : Any> error(): Single<T> {
        return Single.error(WKUnsupportedException())
    }
}

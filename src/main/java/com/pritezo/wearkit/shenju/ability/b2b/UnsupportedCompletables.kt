/*
 * Builds a Completable that fails with a new WKUnsupportedException once subscribed.
 */
package com.pritezo.wearkit.shenju.ability.b2b

import com.pritezo.wearkit.apis.exception.WKUnsupportedException

import io.reactivex.rxjava3.core.Completable

object UnsupportedCompletables {
    fun error(): Completable {
        return Completable.error(WKUnsupportedException())
    }
}

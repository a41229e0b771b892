/*
 * Lets through only emitted values that are FcSDK instances.
 */
package com.pritezo.aibuds

import com.pritezo.fitcloud.sdk.v2.FcSDK

import io.reactivex.rxjava3.functions.Predicate

internal object FcSdkPredicate : Predicate<Any> {
    override fun test(it: Any): Boolean {
        return it is FcSDK
    }
}

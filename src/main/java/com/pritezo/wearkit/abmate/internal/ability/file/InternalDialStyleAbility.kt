/*
 * Reports dial styles as unsupported. getCompat advertises no support and zero video limits. Every
 * resource request, custom creation or install returns a source that fails with
 * WKUnsupportedException on subscription. Nothing is shared between calls, so call order does not
 * matter.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.apis.model.dial.WKDialStyleResources
import com.pritezo.wearkit.base.download.ProgressResult

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import java.io.File

import timber.log.Timber

/**
 * Dial-style ability is disabled: every request fails with [WKUnsupportedException].
 */
class InternalDialStyleAbility : WKDialStyleAbility {

    /**
     * A new anonymous object is created on every call, so two calls never return the same
     * instance. All support flags are false and both video values are zero.
     */
    override fun getCompat(): WKDialStyleAbility.Compat = object : WKDialStyleAbility.Compat {
        override val isSupport = false
        override val isSupportVideoBackground = false
        override val videoMaxDurationMillis = 0L
        override val videoDuration = 0
        override val isSupportMultipleBackground = false
    }

    override fun requestCloudDialStyleResources(): Single<WKDialStyleResources> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestConstraint(resources: WKDialStyleResources): Single<WKDialStyleConstraint> {
        return Single.error(WKUnsupportedException())
    }

    override fun createCustom(
        constraint: WKDialStyleConstraint,
        input: WKDialStyleAbility.CreateInput
    ): Single<WKDialStyleAbility.CreateOutput> {
        // A non-empty customDialId only produces a warning, and a null or empty id logs nothing.
        // Either way, the result is the same unsupported error.
        if (!input.customDialId.isNullOrEmpty()) {
            Timber.w("customDialId is ignored: only FIT_CLOUD GUI dials support it")
        }
        return Single.error(WKUnsupportedException())
    }

    /**
     * The progress stream errors before emitting any ProgressResult, and the file is never opened.
     */
    override fun installCustom(file: File, spaceIndex: Int?): Observable<ProgressResult<WKDialStyleAbility.InstallOutput>> {
        return Observable.error(WKUnsupportedException())
    }
}

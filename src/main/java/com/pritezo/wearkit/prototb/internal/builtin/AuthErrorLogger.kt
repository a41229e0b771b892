package com.pritezo.wearkit.prototb.internal.builtin

import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

/**
 * Logs a failed login before AuthOperation decides whether to fall back to binding.
 */
internal object AuthErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.tag("Pb#Auth").w(t, "login failed")
    }
}

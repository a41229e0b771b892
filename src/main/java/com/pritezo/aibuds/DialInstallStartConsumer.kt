/*
 * Ignores the subscription disposable of a dial install, so it is not kept.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

internal object DialInstallStartConsumer : Consumer<Disposable> {
    override fun accept(it: Disposable) {
    }
}

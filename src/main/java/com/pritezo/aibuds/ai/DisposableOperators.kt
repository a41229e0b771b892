package com.pritezo.aibuds.ai

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** `disposables += subscription`, as the flow managers write it. */
internal operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

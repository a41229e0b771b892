/*
 * Links the device's connection state to a subject that ticks on each locale-change broadcast, so
 * every tick while connected sends the phone's current language to the device. The chain and the
 * receiver are set up in the constructor and stay active until release is called.
 */
package com.pritezo.wearkit.base.utils

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pritezo.wearkit.base.getSystemLocale
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

/**
 * Sets the device's language to the phone's each time the device connects and each time the
 * phone's language changes while it is connected.
 */
class AutoSetLanguage(
    private val application: Application,
    private val adapter: Adapter,
) {

    interface Adapter {
        /** Whether the device is connected, as it changes. */
        fun observeIsConnected(): Observable<Boolean>

        fun setLanguage(language: Byte): Completable
    }

    /**
     * It starts with a value, so connecting sends the language at once, before any broadcast
     * arrives.
     */
    private val localeChanged = BehaviorSubject.createDefault(Unit)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == Intent.ACTION_LOCALE_CHANGED) localeChanged.onNext(Unit)
        }
    }

    private val disposable: Disposable

    init {
        application.registerReceiver(receiver, IntentFilter(Intent.ACTION_LOCALE_CHANGED))
        // switchMap drops the locale stream when the device disconnects, and switchMapCompletable
        // cancels a send still running when a newer change arrives.
        disposable = adapter.observeIsConnected()
            .distinctUntilChanged()
            .switchMap { connected -> if (connected) localeChanged else Observable.empty() }
            .switchMapCompletable {
                val language = LanguageUtil.getLanguageType(application.getSystemLocale()).toByte()
                // A failed send is logged and turned into completion so the chain stays alive for
                // later changes.
                adapter.setLanguage(language)
                    .doOnError { e -> Timber.tag(TAG).w(e, "setLanguage %d failed", language) }
                    .onErrorComplete()
            }
            .subscribe()
    }

    fun release() {
        disposable.dispose()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second release is ignored.
        runCatching { application.unregisterReceiver(receiver) }
    }

    private companion object {
        const val TAG = "AutoSetLanguage"
    }
}

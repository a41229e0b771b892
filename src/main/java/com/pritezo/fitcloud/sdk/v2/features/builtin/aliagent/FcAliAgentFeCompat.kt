package com.pritezo.fitcloud.sdk.v2.features.builtin.aliagent

import android.app.Application
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber

/**
 * Keeps the Ali agent channel of watches that have it (feature 299): it collects what the watch
 * sends to the agent after it woke the agent, for whoever serves the agent to take through
 * [observeAgentData].
 */
internal class FcAliAgentFeCompat(
    private val application: Application,
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
) {

    private val agentData: Subject<ByteArray> = PublishSubject.create<ByteArray>().toSerialized()
    private val disposables = CompositeDisposable()

    init {
        disposables.add(
            connector.observeMessages()
                .filter { it.type == FcMessageType.ALI_AGENT_WAKE_UP && configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ALI_AGENT) }
                .switchMap { connector.settingsFeature.observerAliAgentData() }
                .subscribe({ agentData.onNext(it) }, { Timber.w(it) })
        )
    }

    fun observeAgentData() = agentData

    fun release() {
        disposables.clear()
    }
}

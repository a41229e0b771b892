/*
 * Builds or tears down the AI chat and speech subscriptions when the connector state changes,
 * keeping their handles in shared DeviceManager fields. On CONNECTED it first disposes any earlier
 * handles, so repeated connect events do not stack duplicate listeners. It then resets the
 * chat-session flag, starts AI chat and the parser, and stores four new disposables. On
 * DISCONNECTED it disposes and nulls the same four fields, clears speech session state and
 * releases the flow managers. Any other state is only logged.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.ai.SpeechSessionStore
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.features.FcAIChatFeature
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Optional
import timber.log.Timber

/**
 * Sets up the AI chat and speech subscriptions on connect and tears them down on disconnect.
 */
internal class DeviceManagerConnectorStateConsumer(
    private val aiChatFeature: FcAIChatFeature?,
    private val fcSDK: FcSDK
) : Consumer<ConnectorState> {

    override fun accept(it: ConnectorState) {
        Timber.tag("DeviceManager").i("state change:${it.name}")
        // 连接状态改变的回调
        when (it) {
            ConnectorState.CONNECTED -> { //连接
                DeviceManager.aiChatResultDisposable?.dispose()
                DeviceManager.aiChatStateDisposable?.dispose()
                DeviceManager.deviceSessionDisposable?.dispose()
                DeviceManager.speechMessageDisposable?.dispose()
                // The flag is cleared before the new subscriptions exist, so none of their events
                // can see the previous connection's value.
                DeviceManager.fcChatSessionOpen = false
                aiChatFeature?.startAIChat()
                DeviceManager.parser.start()

                // mapOptional drops results whose data is null. If aiChatFeature is null, the
                // whole chain yields null and the field stays null.
                DeviceManager.aiChatResultDisposable =
                    aiChatFeature?.observerResult()?.mapOptional { Optional.ofNullable(it.data) }?.subscribeOn(Schedulers.io())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe(
                            AiChatDataConsumer,
                            AiChatDataErrorConsumer
                        )

                // This chain has no subscribeOn, unlike the result stream, so it is subscribed on
                // the thread that delivered the state change.
                DeviceManager.aiChatStateDisposable = DeviceManager.observeAIChatState()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        AiChatStateConsumer(fcSDK),
                        AiChatStateErrorConsumer
                    )

                // 会话就绪状态
                DeviceManager.deviceSessionDisposable =
                    DeviceManager.wearkit.speechAiAbility.session.observeDeviceSession()
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(
                            DeviceSpeechSessionConsumer,
                            DeviceSpeechSessionErrorConsumer
                        )

                // 监听语音消息
                DeviceManager.speechMessageDisposable =
                    DeviceManager.wearkit.speechAiAbility.observeMessage()
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(
                            SpeechAiMessageConsumer,
                            SpeechAiMessageErrorConsumer
                        )
            }

            ConnectorState.DISCONNECTED -> { //断开
                // Each field is nulled after disposing, so a later connect or disconnect never
                // disposes a stale handle twice.
                DeviceManager.aiChatResultDisposable?.dispose()
                DeviceManager.aiChatResultDisposable = null
                DeviceManager.aiChatStateDisposable?.dispose()
                DeviceManager.aiChatStateDisposable = null
                DeviceManager.deviceSessionDisposable?.dispose()
                DeviceManager.deviceSessionDisposable = null
                DeviceManager.speechMessageDisposable?.dispose()
                DeviceManager.speechMessageDisposable = null
                DeviceManager.fcChatSessionOpen = false
                // Clears local speech sessions and releases the ask, translate and dial flow
                // managers. The parser is stopped last, matching its start on connect.
                SpeechSessionStore.clear()
                MyApplication.aiKitManager.askFlowManager.release()
                MyApplication.aiKitManager.translateFlowManager.release()
                MyApplication.aiKitManager.dialFlowManager.release()
                DeviceManager.parser.stop()
            }

            else -> {}
        }
    }
}

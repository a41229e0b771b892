/*
 * Declares the callbacks a WebSocket client uses in two directions: it pulls the phone's location
 * and address to upload, and it pushes back voice-activity state, text and audio messages, card
 * updates, intentions and connection closure or failure. Only the three card callbacks have empty
 * default bodies, so an implementer must override every other member.
 */
package com.daltenix.eyeEar.interfaces

import android.location.Location
import com.daltenix.eyeEar.data.CardEnvelope
import com.daltenix.eyeEar.types.MGVADState
import org.json.JSONException

interface IAbaseSmart {
    //region WSClient
    /**
     * 上传的手机位置信息
     */
    fun locationAction() : Location?

    /**
     * 地址信息
     */
    fun addressAction() : String?

    fun onVADStateChanged(state: com.daltenix.eyeEar.types.MGVADState, secondTimestamp : Long)


    fun onVADCompleted()


    /**
     * 收到WebSocket文本消息。
     */
    @Throws(JSONException::class)
    fun onMessage(jsonText: String)

    /**
     * 收到WebSocket数据消息的摘要信息
     */
    fun onMessageFinished(summaryText: String?)
    /**
     * 收到WebSocket的数据消息
     */
    fun onAudioData(data: ByteArray)
    /**
     * 收到WebSocket的音频数据消息。
     */
    fun onAudioDataFinished(summaryText: String?)

    fun onCardLoading(card: com.daltenix.eyeEar.data.CardEnvelope, rawJson: String) {}

    fun onCardData(card: com.daltenix.eyeEar.data.CardEnvelope, rawJson: String) {}

    fun onCardError(card: com.daltenix.eyeEar.data.CardEnvelope, rawJson: String) {}

    /**
     * Like onMessage, this is declared to throw JSONException, so a Java caller must catch or
     * rethrow it.
     */
    @Throws(JSONException::class)
    fun onIntentionAction(type: String, intentionValue:String)

    /**
     * WebSocket连接已关闭。
     */
    fun onClosed(code: Int, reason: String)

    /**
     * WebSocket连接请求失败。
     */
    fun onFailure(code: Int, reason: String)
    //endregion
}

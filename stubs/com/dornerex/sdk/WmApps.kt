// Stand-in for the glasses/watch vendor SDK's apps of a device (SJUniWatch.wmApps), not served: it
// makes the app ports that app.aiassistant implements and the SDK's own apps, and hands
// each node the device sends to the app that its urn names.
package com.dornerex.sdk

import app.aiassistant.MuslimAppImpl
import app.aiassistant.PhotoTransfer
import app.aiassistant.SjAiAssistant
import app.aiassistant.VideoPreviewController
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage

class WmApps(watch: SJUniWatch) {
    val appVideoPreview = VideoPreviewController(watch)
    val appAiAssistant = SjAiAssistant(watch)
    val appPhotoLibrary = PhotoTransfer(watch)
    val appMuslim = MuslimAppImpl(watch)
    val appLanguage = AppLanguage(watch)
    val appAlarm = AppAlarm(watch)
    val appCamera = AppCamera(watch)
    val appContact = AppContact(watch)
    val appDateTime = AppDateTime(watch)
    val appDial = AppDial(watch)
    val appFind = AppFind(watch)
    val appMusicControl = AppMusicControl(watch)
    val appNotification = AppNotification(watch)
    val appPhone = AppPhone(watch)
    val appWeather = AppWeather(watch)

    /** A node the device sent that no request of the SDK's own waits for. */
    fun onNode(payload: PayloadPackage, node: NodeData) {
        val urn = node.urn
        when (urn[0].toInt().toChar()) {
            // "57..": the video preview
            '5' -> if (urn[1] == '7'.code.toByte()) appVideoPreview.dispatchNodeData(node)
            'C' -> appAiAssistant.handleNodeData(node)
            'B' -> appMuslim.onNodeData(payload, node)
            '7' -> photoNode(node)
        }
    }

    private fun photoNode(node: NodeData) {
        when (node.urn[1].toInt().toChar()) {
            '2' -> appPhotoLibrary.onSendAllNamesResult(node)
            '3' -> when (node.urn[2].toInt().toChar()) {
                '0' -> appPhotoLibrary.onSendPhotoElementResult(node)
                '1' -> appPhotoLibrary.onSendPhotoCountResult(node)
                '2' -> appPhotoLibrary.onTakePhotoCountResult(node)
            }
            '4' -> appPhotoLibrary.onDelPhotoResult(node)
            '5' -> appPhotoLibrary.onEndSendPhotoResult(node)
            '6' -> appPhotoLibrary.onGetPhotoCountResult(node)
        }
    }

    /** [node] of [msg], sent with its time watched, got no answer in time. */
    fun onTimeout(msg: MsgBean, node: NodeData) {
        when (node.urn[0].toInt().toChar()) {
            '7' -> appPhotoLibrary.onUrnTimeOut(msg, node)
            'B' -> appMuslim.onMessage(msg, node)
        }
    }

    /** The link dropped: the apps that wait for answers fail them. */
    fun onDisconnected() {
        appMuslim.onDisconnected()
    }
}

/*
 * Translates watch media messages into WK media messages. Transport and volume commands become
 * Android key codes, and silent mode becomes a request to enable it. Music info and music state
 * become Others codes 1 and 2.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import android.view.KeyEvent

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.apis.model.message.WKMediaMessage

import io.reactivex.rxjava3.functions.Function

object MediaMessageMapper : Function<FcMessageInfo, WKMediaMessage> {

    /**
     * Delegates to toMediaMessage, so the same mapping works both as an Rx map function and as a
     * direct call.
     */
    override fun apply(t: FcMessageInfo): WKMediaMessage {
        return toMediaMessage(t)
    }

    fun toMediaMessage(fcMessageInfo: FcMessageInfo): WKMediaMessage {
        return when (fcMessageInfo.type) {
            FcMessageType.MEDIA_PLAY_PAUSE -> {
                WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            }
            FcMessageType.MEDIA_NEXT -> {
                WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_NEXT)
            }
            FcMessageType.MEDIA_PREVIOUS -> {
                WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            }
            FcMessageType.MEDIA_VOLUME_UP -> {
                WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_UP)
            }
            FcMessageType.MEDIA_VOLUME_DOWN -> {
                WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_DOWN)
            }
            FcMessageType.MEDIA_SILENT_MODE -> {
                // Always true; this mapping has no path that turns silent mode off.
                WKMediaMessage.SetSilentMode(true)
            }
            FcMessageType.MUSIC_INFO -> {
                WKMediaMessage.Others(1)
            }
            FcMessageType.MUSIC_STATE -> {
                WKMediaMessage.Others(2)
            }
            else -> {
                // Any unlisted type, media related or not, becomes Others(0), so callers must
                // expect it for unrelated messages too.
                WKMediaMessage.Others(0)
            }
        }
    }

}

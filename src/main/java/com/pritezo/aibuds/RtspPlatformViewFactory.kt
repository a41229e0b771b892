/*
 * Builds, for each Flutter platform view, a RtspPlatformView that owns a VideoView and that view's
 * method channel. The view starts at once when a url came with creation, and otherwise waits for a
 * play call. dispose detaches the handler and stops playback.
 */
package com.pritezo.aibuds

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.VideoView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * The RTSP player view of the Flutter UI (view type "com.pritezo.aibuds/rtsp_player"). It plays the
 * creation argument "url"; each view answers "play" (url) and "stop" on its own channel
 * "com.pritezo.aibuds/rtsp_player_<viewId>".
 */
class RtspPlatformViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // If args is not a map, or its url is missing or not a string, url is null and the view
        // starts idle instead of failing.
        val url = (args as? Map<*, *>)?.get("url") as? String
        return RtspPlatformView(context, MethodChannel(messenger, "com.pritezo.aibuds/rtsp_player_$viewId"), url)
    }

    private class RtspPlatformView(context: Context, private val channel: MethodChannel, url: String?) : PlatformView {
        private val videoView = VideoView(context)

        init {
            // Starting before the handler is set means a creation url plays even if Dart never
            // calls play.
            if (!url.isNullOrEmpty()) play(url)
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "play" -> {
                        val playUrl = call.argument<String>("url")
                        // Null and empty are rejected alike, and whatever is playing is left
                        // untouched.
                        if (playUrl.isNullOrEmpty()) {
                            result.error("INVALID_URL", "RTSP URL is empty", null)
                        } else {
                            play(playUrl)
                            result.success(true)
                        }
                    }
                    "stop" -> {
                        videoView.stopPlayback()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        private fun play(url: String) {
            videoView.setVideoURI(Uri.parse(url))
            // Preparing is asynchronous: this listener starts playback only once the VideoView
            // reports it is prepared, so play returns before the stream opens.
            videoView.setOnPreparedListener { it.start() }
        }

        override fun getView(): View = videoView

        override fun dispose() {
            // Clearing the handler first keeps late calls from Dart from reaching a stopped view.
            channel.setMethodCallHandler(null)
            videoView.stopPlayback()
        }
    }
}

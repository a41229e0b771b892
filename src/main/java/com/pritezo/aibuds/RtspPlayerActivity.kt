/*
 * Full-screen player that closes itself at once when started without a url. Otherwise it prepares
 * the stream asynchronously, starts it once ready, and stops playback when destroyed.
 */
package com.pritezo.aibuds

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.VideoView

/** Plays the glasses' live RTSP stream (extra "rtsp_url") full screen. */
class RtspPlayerActivity : Activity() {
    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoView = VideoView(this)
        setContentView(videoView)
        val url = intent.getStringExtra("rtsp_url")
        if (url.isNullOrEmpty()) {
            // The VideoView is created before this check, so onDestroy's stopPlayback still finds
            // the lateinit videoView set after this early finish.
            finish()
            return
        }
        videoView.setOnPreparedListener { it.start() }
        videoView.setOnErrorListener { _, what, extra ->
            Log.e("RtspPlayerActivity", "playback error what=$what extra=$extra")
            false
        }
        videoView.setVideoURI(Uri.parse(url))
    }

    override fun onDestroy() {
        videoView.stopPlayback()
        super.onDestroy()
    }
}

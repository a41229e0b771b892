package com.daltenix.eyeEar.interfaces

import android.os.Bundle
import com.tencent.qqmusic.third.api.contract.Data

/** Playback events of the bound QQ Music app. */
interface IQMusicCallback {
    /** The reply of getCurrTime while a song plays. */
    fun onMusicPlaying(result: Bundle)

    fun onMusicSongChanged(song: Data.Song?)
}

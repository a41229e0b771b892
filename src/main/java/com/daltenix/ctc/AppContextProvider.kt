package com.daltenix.ctc

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.daltenix.tts.CtHelper

object AppContextProvider {
    /** The context given to CtHelper's init, else the running application. */
    fun current(): Context = CtHelper.get().getContext() ?: Utils.getApp()
}

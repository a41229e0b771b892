package com.github.rennelio.tool.ui

import android.content.Context

object DisplayUtil {

    /**
     * The height of the system status bar in pixels, from the platform's dimension, or 0 when the
     * platform has none.
     */
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}

/*
 * Looks up a string resource through the current app context.
 */
package com.daltenix.ctc.uitls

import androidx.annotation.StringRes
import com.daltenix.ctc.AppContextProvider

object StringUtils {
    fun getString(@StringRes id: Int): String = AppContextProvider.current().getString(id)
}

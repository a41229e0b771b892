/*
 * Immutable config whose Int fields take values listed by the nested IntDef annotations; the
 * fields carry only @see links, so lint checks apply only where callers add the annotations.
 */
package com.pritezo.wearkit.apis.model.b2b

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

data class UGreenConfig(
    val deskModeEnabled: Boolean,
    /**
     * @see com.pritezo.wearkit.apis.model.b2b.UGreenConfig.KeyFunction
     */
    val keyFunction: Int,
    /**
     * @see com.pritezo.wearkit.apis.model.b2b.UGreenConfig.KeepScreenOnPage
     */
    val keepScreenOnPages: Int,
    val lyricTheme: Int,
    val lyricColor: Int,
) {

    /**
     * Not a flag set, so keyFunction holds exactly one value: RECORD is 0, VOICE_ASSISTANT is 1.
     */
    @IntDef(KeyFunction.VOICE_ASSISTANT, KeyFunction.RECORD)
    @Retention(AnnotationRetention.BINARY)
    annotation class KeyFunction {
        companion object {
            const val VOICE_ASSISTANT = 1
            const val RECORD = 0
        }
    }

    /**
     * Values are separate bits, so keepScreenOnPages can combine them: MUSIC or STATUS gives 1 or
     * 2 = 3.
     */
    @IntDef(KeepScreenOnPage.MUSIC, KeepScreenOnPage.STATUS)
    @Retention(AnnotationRetention.BINARY)
    annotation class KeepScreenOnPage {
        companion object {
            const val MUSIC = 1
            const val STATUS = 1 shl 1
        }
    }
}

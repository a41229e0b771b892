package com.pritezo.wearkit.prototb.internal.ability.dial

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import java.io.File

/**
 * translatedDir receives the factory's templateDir argument.
 */
internal class CustomDialBuilder(
    private val context: Context,
    private val cacheDir: File,
    private val translatedDir: File,
    private val deviceInfo: _DeviceInfo,
) : DialEngine {

    /**
     * Files written to workDir land directly in cacheDir, shared with anything else using that
     * directory.
     */
    override val workDir: File
        get() = cacheDir

    override fun updateDialSource(uris: DialSource.DialInputUris, threeColor: Boolean, shape720: Boolean) {
        TODO("Not yet implemented")
    }

    override fun modifyDialConfig(
        style: WKDialStyleConstraint,
        funcs: List<WKDialStyleAbility.CreateInputCompat>,
        config: WKDialStyleAbility.DanMuConfig,
        count: Int
    ): String {
        TODO("Not yet implemented")
    }

    override fun modifyDialBin(
        style: WKDialStyleConstraint,
        funcs: List<WKDialStyleAbility.CreateInputCompat>,
        dialSource: DialSource.DialInputUris,
        config: WKDialStyleAbility.DanMuConfig,
        codeStartTime: Long,
        quality: WKDialQuality
    ): Bitmap {
        TODO("Not yet implemented")
    }

    override fun exportTo(uri: Uri) {
        TODO("Not yet implemented")
    }
}

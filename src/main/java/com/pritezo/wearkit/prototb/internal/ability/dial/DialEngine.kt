/*
 * Common contract for dial builders. A source is unpacked with exportTo or updateDialSource, and
 * then modifyDialBin and modifyDialConfig rewrite res.bin and the JSON files, all inside
 * workDir(). The factory returns DialStyleTemplate for one project inside one host package and
 * CustomDialBuilder for everything else.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialQuality
import com.pritezo.wearkit.apis.model.dial.WKDialStyleConstraint
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import org.json.JSONException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal interface DialEngine {

    @Throws(IOException::class, JSONException::class)
    fun updateDialSource(uris: ProtoTbDialStyleAbility.DialInputUris, threeColor: Boolean, shape720: Boolean)

    fun workDir(): File

    /**
     * count defaults to 0 when omitted, which CustomDialBuilder treats as a disabled MULT
     * switching timer.
     */
    @Throws(FileNotFoundException::class, JSONException::class)
    fun modifyDialConfig(
        style: WKDialStyleConstraint,
        funcs: List<WKDialStyleAbility.CreateInputCompat>,
        config: WKDialStyleAbility.DanMuConfig?,
        count: Int = 0
    ): String

    /**
     * quality defaults to SD when a caller omits it.
     */
    @Throws(IOException::class, JSONException::class)
    fun modifyDialBin(
        style: WKDialStyleConstraint,
        funcs: List<WKDialStyleAbility.CreateInputCompat>,
        dialSource: ProtoTbDialStyleAbility.DialInputUris,
        config: WKDialStyleAbility.DanMuConfig?,
        codeStartTime: Long,
        quality: WKDialQuality = WKDialQuality.SD,
    ): Bitmap

    @Throws(IOException::class)
    fun exportTo(uri: Uri)

    companion object DialEngineFactory {

        fun create(context: Context, cacheDir: File, templateDir: File, deviceInfo: _DeviceInfo): DialEngine {
            // One project running inside one specific host app uses its own engine
            if (deviceInfo.project == "00006202"
                && context.applicationInfo.packageName == "com.example.partnerapp"
            ) {
                return DialStyleTemplate(context, cacheDir, templateDir, deviceInfo)
            }
            return CustomDialBuilder(context, cacheDir, templateDir, deviceInfo)
        }
    }
}

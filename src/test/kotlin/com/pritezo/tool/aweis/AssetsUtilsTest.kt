/*
 * Checks how AssetsUtils.useAssets treats a cached copy under the cache directory's tmp folder. A
 * non-empty copy is returned as it is, while a zero-length copy makes it read the asset again.
 */
package com.pritezo.tool.aweis

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class AssetsUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun nonEmptyCachedCopyIsReusedWithoutReadingTheAsset() {
        // The cached copy lives at cacheDir/tmp/ followed by the asset path, so this file stands
        // in the way of the asset "eis/config.bin".
        val cached = File(context.cacheDir, "tmp/eis/config.bin")
        cached.parentFile!!.mkdirs()
        cached.writeText("cached")

        val file = AssetsUtils(context).useAssets("eis/config.bin")

        assertEquals(cached.absolutePath, file.absolutePath)
        // The text written above is still there, so the asset was not copied over it.
        assertEquals("cached", file.readText())
    }

    @Test(expected = FileNotFoundException::class)
    fun emptyCachedCopyIsFilledFromTheAsset() {
        val cached = File(context.cacheDir, "tmp/missing.bin")
        cached.parentFile!!.mkdirs()
        cached.createNewFile()
        // The app ships no such asset, so the refill reaches AssetManager and fails there.
        AssetsUtils(context).useAssets("missing.bin")
    }
}

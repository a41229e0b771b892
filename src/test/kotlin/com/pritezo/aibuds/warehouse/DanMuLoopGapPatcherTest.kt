/*
 * Builds a minimal dial tar with TarUtil, patches it in place with
 * DanMuLoopGapPatcher.patchDialTar, and unpacks screen.json again to read each widget's X and each
 * timer action's step count. Strips are given in pairs: the first X of a pair is the strip, the
 * second its wrapping copy. Every action moves its widget by -3 px per step over 100 steps.
 */
package com.pritezo.aibuds.warehouse

import com.pritezo.aibuds.DanMuLoopGapPatcher
import com.pritezo.wearkit.prototb.util.TarUtil
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The DanMu loop gap: the wrapping copy of each scrolling strip is moved back by the gap, in whole steps. */
@RunWith(RobolectricTestRunner::class)
class DanMuLoopGapPatcherTest {

    /**
     * All tests reuse fixed file names here, so each helper deletes or overwrites its file before
     * use.
     */
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /** A dial tar whose danmu_timer moves strips of widgets at [xs] (pairs) by -3 px in 100 steps. */
    private fun dialTar(vararg xs: Int, timer: String = "danmu_timer"): File {
        val actions = xs.indices.map { """{"ActionType":"AddValue","Parameters":{"addValue":"-3","stepCount":"100","property":"p$it"}}""" }
        // Widget i sits at X xs[i] and is bound through property p$i to the i-th timer action.
        val screen = """{"Setting":{"Timers":[{"Name":"$timer","Actions":[${actions.joinToString(",")}]}]},
            "Children":[${xs.indices.joinToString(",") { """{"Id":$it,"Style":{"Position":{"X":${xs[it]}}}}""" }}],
            "ViewModel":{"Properties":[${xs.indices.joinToString(",") { """{"DefinitionName":"p$it","WidgetId":$it}""" }}]}}"""
        val source = File(dir, "dial_src").apply { deleteRecursively(); mkdirs() }
        File(source, "screen.json").writeText(screen)
        File(source, "bg.bin").writeBytes(byteArrayOf(1, 2, 3))
        // The returned tar is always dial.tar in dir, which the next dialTar call overwrites.
        return File(dir, "dial.tar").also { TarUtil.compressToTar(source, it, false) }
    }

    private fun screenOf(tar: File): JSONObject {
        val out = File(dir, "dial_out").apply { deleteRecursively() }
        TarUtil.extractTar(tar, out, true)
        return JSONObject(File(out, "screen.json").readText())
    }

    private fun JSONObject.xs() = getJSONArray("Children").let { c -> (0 until c.length()).map { c.getJSONObject(it).getJSONObject("Style").getJSONObject("Position").getInt("X") } }

    private fun JSONObject.steps() = getJSONObject("Setting").getJSONArray("Timers").getJSONObject(0).getJSONArray("Actions")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("Parameters").getString("stepCount") } }

    @Test
    fun eachStripAloneGetsTheGapRoundedUpToWholeSteps() {
        val tar = dialTar(0, 300)
        // A gap of 10 on a 3 px step needs ceil(10/3) = 4 more steps, so the copy moves from 300
        // to 312 and each action's 100 steps become 104.
        DanMuLoopGapPatcher.patchDialTar(tar, gapPx = 10)
        // Moving left, the copy at 300 wraps: 10 px become 12 (4 steps of 3).
        val screen = screenOf(tar)
        assertEquals(listOf(0, 312), screen.xs())
        assertEquals(listOf("104", "104"), screen.steps())
    }

    @Test
    fun stripsOfAKnownWidthShareOneCycle() {
        val tar = dialTar(0, 300, 50, 400)
        DanMuLoopGapPatcher.patchDialTar(tar, gapPx = 10, stripWidth = 150)
        // 150 + 10 rounded up to 162: each wrapping copy sits one cycle behind its strip.
        val screen = screenOf(tar)
        // One cycle is 150 + 10 = 160 px rounded up to 162, that is 54 steps of 3; each copy lands
        // at its strip's X plus 162, so 0 + 162 and 50 + 162 = 212.
        assertEquals(listOf(0, 162, 50, 212), screen.xs())
        assertEquals(List(4) { "54" }, screen.steps())
    }

    @Test
    fun aDialWithoutDanMuOrAGapIsLeftAsItIs() {
        val tar = dialTar(0, 300, timer = "clock_timer")
        val before = tar.readBytes()
        DanMuLoopGapPatcher.patchDialTar(tar, gapPx = 10)
        // A timer not named danmu_timer leaves the tar byte-identical.
        assertArrayEquals(before, tar.readBytes())
        DanMuLoopGapPatcher.patchDialTar(dialTar(0, 300), gapPx = 0)
        // A gap of 0 leaves the copy at 300.
        assertEquals(listOf(0, 300), screenOf(File(dir, "dial.tar")).xs())
    }
}

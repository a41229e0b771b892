/*
 * Exercises three pure policies without an Android runtime. TrustedZoomRange.resolve decides
 * whether a new zoom reading replaces the last one. UltraWideZoomPolicy turns lens focal lengths
 * into an ultra-wide plan and a display range. VideoFinalizePolicy decides whether a finished
 * recording is kept and which file is its output.
 */
package com.pritezo.remote_camera

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

class CameraPoliciesTest {
    @Test
    fun trustedZoomRangeKeepsTheLastRealReading() {
        val last = TrustedZoomRange(1f, 10f)
        // With a last range present and the flag true, a reading whose minimum exceeds its maximum
        // (2 to 1) and a flat reading (1 to 1) both give back that same object.
        assertSame(last, TrustedZoomRange.resolve(2f, 1f, last, true))
        assertSame(last, TrustedZoomRange.resolve(1f, 1f, last, true))
        // With no last range, the flat 1 to 1 reading gives null when the flag is false and a new
        // 1 to 1 range when it is true.
        assertNull(TrustedZoomRange.resolve(1f, 1f, null, false))
        assertEquals(TrustedZoomRange(1f, 1f), TrustedZoomRange.resolve(1f, 1f, null, true))
        // With the flag false, 0.5 to 1 keeps the last range, while 0.6 to 8 replaces it.
        assertSame(last, TrustedZoomRange.resolve(0.5f, 1f, last, false))
        assertEquals(TrustedZoomRange(0.6f, 8f), TrustedZoomRange.resolve(0.6f, 8f, last, false))
    }

    @Test
    fun ultraWidePlanFollowsFocalLengths() {
        // Of the focal lengths 13, 2.2 and 5.4, the lens takes 2.2 as its focal length and 5.4,
        // not the largest, 13, as its primary one.
        val logical = UltraWideZoomPolicy.Lens.fromFocals("0", floatArrayOf(13f, 2.2f, 5.4f), true)
        assertEquals(2.2f, logical.focalMm)
        assertEquals(5.4f, logical.primaryFocalMm)
        // Only the ultra-wide is a physical camera: the logical main camera gives the main focal length.
        val plan = UltraWideZoomPolicy.resolve(
            listOf(logical, UltraWideZoomPolicy.Lens("3", 2.2f, false)), "0", 1f, 10f)
        assertEquals("3", plan.ultraWideId)
        // 2.2 / 5.4 ≈ 0.41 gives a display minimum of 0.4. A display zoom of 0.8 on the ultra-wide
        // maps to a camera zoom of 0.8 / 0.4 = 2. A display zoom of 20 is held at the maximum, 10.
        assertEquals(0.4f, plan.displayMin)
        assertTrue(plan.useUltraWide(0.8))
        assertEquals(2f, plan.cameraZoom(0.8), 0.001f)
        assertEquals(10f, plan.cameraZoom(20.0), 0.001f)

        val notWider = listOf(UltraWideZoomPolicy.Lens("0", 4.7f, false), UltraWideZoomPolicy.Lens("2", 4.2f, false))
        // 4.2 / 4.7 ≈ 0.89, and no ultra-wide is chosen.
        assertNull(UltraWideZoomPolicy.resolve(notWider, "0", 1f, 8f).ultraWideId)
        val alreadyWide = UltraWideZoomPolicy.resolve(notWider, "0", 0.6f, 8f)
        assertNull(alreadyWide.ultraWideId)
        // When the main camera's minimum is already 0.6, there is no ultra-wide, and the display
        // minimum is that 0.6.
        assertEquals(0.6f, alreadyWide.displayMin)
        val veryWide = listOf(UltraWideZoomPolicy.Lens("0", 6f, false), UltraWideZoomPolicy.Lens("2", 1f, false))
        // A ratio of 1 / 6 ≈ 0.17 yields a display minimum of 0.3.
        assertEquals(0.3f, UltraWideZoomPolicy.resolve(veryWide, "0", 1f, 8f).displayMin)
    }

    @Test
    fun videoFinalizeKeepsOnlyUsableFiles() {
        // Codes 5, 6 and 8 drop the file even at 100 bytes, code 4 keeps it, and code 0 with 0
        // bytes drops it.
        for (code in intArrayOf(5, 6, 8)) assertFalse(VideoFinalizePolicy.shouldKeepFile(code, 100))
        assertTrue(VideoFinalizePolicy.shouldKeepFile(4, 100))
        assertFalse(VideoFinalizePolicy.shouldKeepFile(0, 0))
        val pending = Files.createTempFile("pending", ".mp4").toFile()
        try {
            // The given output file does not exist, so the pending path, which does exist, becomes
            // the result.
            assertEquals(pending, VideoFinalizePolicy.resolveOutputFile(File(pending.path + ".gone"), pending.path))
        } finally {
            pending.delete()
        }
    }
}

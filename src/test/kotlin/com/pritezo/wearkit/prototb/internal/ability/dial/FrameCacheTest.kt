/*
 * Acquires two frame folders under one root for different clips, each writing frame_0001.jpg, then
 * releases the first and checks that the second folder still holds the "b" frame.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The one folder of video frames that W30 video dials share (CustomDialBuilder.renderVideoFrames). */
class FrameCacheTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun aReleaseOfFramesAlreadyReplacedLeavesTheNewFramesInPlace() {
        val first = FrameCache.acquire(tmp.root, "clip a") { File(it, "frame_0001.jpg").writeText("a") }
        val second = FrameCache.acquire(tmp.root, "clip b") { File(it, "frame_0001.jpg").writeText("b") }

        // Releasing the older acquisition must leave the folder handed out second untouched.
        FrameCache.release(first)

        assertEquals("b", File(second, "frame_0001.jpg").readText())
        FrameCache.release(second)
    }
}

/*
 * Plays the glasses' media file server with NanoHTTPD on the loopback address and pulls from it
 * with AbMateMediaFilePuller. The server lists two files and serves their bytes, or answers 503 on
 * every route while busy is set. The test pulls into a temporary directory and reads the event
 * stream. It then sets busy on the same server and checks the errors from pull and requestFiles.
 */
package com.pritezo.wearkit.abmate

import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateMediaFilePuller
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The glasses' file server, played on this machine: two media files, or busy. */
@RunWith(RobolectricTestRunner::class)
class AbMateFilePullerTest {
    /**
     * While true, every route gets 503 before any path is matched.
     */
    private var busy = false
    private val photo = ByteArray(3000) { it.toByte() }
    /**
     * Port 0 lets the system choose a free port, which endpoint reads back from listeningPort.
     * start(5000, true) sets a five-second socket read timeout and daemon threads.
     */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = when {
            busy -> newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "busy")
            session.uri == "/media" -> newFixedLengthResponse(Response.Status.OK, "application/json",
                """[{"id":7,"name":"IMG_7.jpg","size":3000},{"id":8,"name":"a/VID_8.mp4","size":2,"extra":"{\"d\":1}"}]""")
            session.uri == "/media/7" -> newFixedLengthResponse(Response.Status.OK, "image/jpeg", photo.inputStream(), 3000)
            session.uri == "/media/8" -> newFixedLengthResponse(Response.Status.OK, "video/mp4", byteArrayOf(1, 2).inputStream(), 2)
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        }
    }.apply { start(5000, true) }
    private val endpoint = "http://127.0.0.1:${server.listeningPort}"
    private val puller = AbMateMediaFilePuller(RuntimeEnvironment.getApplication(), false)

    @After
    fun tearDown() = server.stop()

    @Test
    fun pullSavesEachFileAfterItsStatesAndProgressAndBusyIsItsOwnError() {
        val dir = Files.createTempDirectory("pull").toFile()
        // Waits up to five seconds, requires normal completion and then takes every event in
        // order.
        val events = puller.pull(endpoint, dir).test().awaitDone(5, TimeUnit.SECONDS).assertComplete().values()
        val ready = events.filterIsInstance<AbMateMediaFilePuller.Event.Ready>()
        assertEquals(listOf(7, 8), ready.map { it.id })
        assertArrayEquals(photo, ready[0].filePair.first.readBytes())
        // Only the last part of "a/VID_8.mp4" is kept as the file name in dir.
        assertEquals(File(dir, "VID_8.mp4"), ready[1].filePair.first)
        // The entry's extra string comes back as the second element of the pair.
        assertEquals("{\"d\":1}", ready[1].filePair.second)
        // The events before the first Ready are the ones for file 7.
        val first = events.takeWhile { it !is AbMateMediaFilePuller.Event.Ready }
        assertEquals(AbMateMediaFilePuller.STATUS_TRANSFERRING, (first[1] as AbMateMediaFilePuller.Event.Status).status)
        assertEquals(100, (first.last() as AbMateMediaFilePuller.Event.Progress).value)

        busy = true
        // The pull fails with the BUSY error itself, while a plain listing fails with the wider
        // ServerException type.
        puller.pull(endpoint, dir).test().awaitDone(5, TimeUnit.SECONDS).assertError(AbMateMediaFilePuller.BUSY)
        puller.requestFiles(endpoint).test().awaitDone(5, TimeUnit.SECONDS)
            .assertError { it is AbMateMediaFilePuller.ServerException }
    }
}

/*
 * Pushes a local file to the device over cmd 6 and reports percent progress through an Observable
 * that runs on the io scheduler. runTransfer first listens for replies, then sends the head and
 * reads where to start. It then sends frames until the device's reported size reaches the file
 * size, and finally sends the end packet. Replies reach the worker thread through a bounded queue,
 * and await pulls the one whose key matches the step. sendFrame reopens the source on each frame,
 * so the Uri must stay readable for the whole transfer.
 */
package com.pritezo.wearkit.prototb.internal.ability.ota

import android.net.Uri
import androidx.annotation.WorkerThread
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._CommonResponse
import com.pritezo.wearkit.prototb.internal.pb._FileData
import com.pritezo.wearkit.prototb.internal.pb._FileDataResponse
import com.pritezo.wearkit.prototb.internal.pb._FileHead
import com.pritezo.wearkit.prototb.internal.pb._FileHeadResponse
import com.google.protobuf.ByteString
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Sends a file to the device at [dstPath] (cmd 6, keys 0x21 head, 0x22 data, 0x23 end), the
 * sending side of what OtaReceiver receives: the head (path, size, CRC-32) is answered with where
 * to resume and the package size and count of a frame; each frame of data packets is answered
 * with the size and CRC the device holds, from which the next frame starts; the end is answered
 * with the result. Emits the progress in percent.
 */
internal class OtaFileSender(
    private val connector: PbConnector,
    private val srcUri: Uri,
    private val dstPath: String,
) {

    /**
     * Both sendPacket and receivePacket of this class go through this one channel.
     */
    private val channel = OtaPacketChannel(connector, true)

    /**
     * Nothing is sent until subscription; each subscription runs a separate transfer on an io
     * thread.
     */
    fun send(): Observable<Int> {
        return Observable.create<Int> { emitter -> runTransfer(emitter) }
            .subscribeOn(Schedulers.io())
    }

    @WorkerThread
    private fun runTransfer(emitter: ObservableEmitter<Int>) {
        val context = connector.application
        // A packet that arrives while 128 are already waiting is dropped, because offer does not
        // block.
        val responses = ArrayBlockingQueue<ProtocolPacket>(128, true)
        // Listening starts before the head is sent, so a quick head reply is not missed.
        val disposable = channel.receivePacket().subscribe { responses.offer(it) }
        // Disposing the emitter stops the queue filling; the loop below also checks isDisposed
        // before each frame.
        emitter.setCancellable { disposable.dispose() }

        // Size and CRC of the whole source, computed once and sent in the head.
        val whole = OtaFileTransfer.computeUriCrc(context, srcUri)
        val size = whole.size.toInt()
        Timber.tag(TAG).i("send $srcUri to $dstPath size:$size crc32:${whole.crc}")

        val head = _FileHead.newBuilder().setPath(dstPath).setSize(size).setCrc32(whole.crc).build()
        channel.sendPacket(ProtocolPacket(CMD, KEY_HEAD, head.toByteArray()))
        val headResponse = _FileHeadResponse.parseFrom(await(responses, KEY_HEAD).data)
        Timber.tag(TAG).i("headResponse:%s", headResponse.toString())
        // Result 3 sets offset to size, so the frame loop and the end packet are both skipped and
        // only 100 is emitted.
        var offset = when (headResponse.result) {
            0 -> resumeOffset(headResponse, size)
            // The device holds the whole file already.
            3 -> size
            else -> throw WKFileTransferException(errorCode = 0, message = "head rejected: ${headResponse.result}")
        }
        // A zero or negative value from the device falls back to 960-byte packets and 20 packets
        // per frame.
        val packageSize = headResponse.packageSize.takeIf { it > 0 } ?: DEFAULT_PACKAGE_SIZE
        val packageCount = headResponse.packageCount.takeIf { it > 0 } ?: DEFAULT_PACKAGE_COUNT

        var progress = -1
        var resends = 0
        while (offset < size) {
            if (emitter.isDisposed) return
            // Computed in Long so offset * 100 cannot overflow; e.g. offset 48000 of size 96000
            // gives 50, and the same percent is not emitted twice.
            val percent = (offset.toLong() * 100 / size).toInt()
            if (percent != progress) {
                progress = percent
                emitter.onNext(percent)
            }
            sendFrame(offset, size, packageSize, packageCount)
            val dataResponse = _FileDataResponse.parseFrom(await(responses, KEY_DATA).data)
            // A resend request starts again where the device's data ends.
            if (dataResponse.result != 0 && ++resends > MAX_RESENDS) {
                // resends counts non-zero results in a row and is cleared on success, so five
                // rejections are resent and the sixth throws.
                throw WKFileTransferException(errorCode = 0, message = "data rejected")
            }
            if (dataResponse.result == 0) resends = 0
            // The next frame starts from the size the device reports, kept within 0..size, whether
            // the last frame was accepted or must be resent.
            offset = dataResponse.fileSize.coerceIn(0, size)
        }

        // The end packet is skipped when the head said the device already holds the file.
        if (headResponse.result != 3) {
            channel.sendPacket(ProtocolPacket(CMD, KEY_END))
            val end = _CommonResponse.parseFrom(await(responses, KEY_END).data)
            if (end.result != 0) {
                throw WKFileTransferException(errorCode = 0, message = "File size/content mismatch")
            }
        }
        emitter.onNext(100)
        emitter.onComplete()
    }

    /**
     * Resumes after the device's partial copy when it is the start of this file.
     */
    private fun resumeOffset(head: _FileHeadResponse, size: Int): Int {
        // An old size outside 1..size cannot be a prefix of this file, so the transfer starts from
        // 0.
        if (head.oldSize <= 0 || head.oldSize > size) return 0
        val prefix = OtaFileTransfer.computeUriCrc(connector.application, srcUri, head.oldSize)
        // Resumes only when the first oldSize bytes of the source exist and their CRC equals the
        // device's.
        return if (prefix.size == head.oldSize.toLong() && prefix.crc == head.oldCrc32) head.oldSize else 0
    }

    /** Sends up to [packageCount] data packets from [offset]. */
    private fun sendFrame(offset: Int, size: Int, packageSize: Int, packageCount: Int) {
        // With 960 × 20 = 19200 and 5000 bytes left, the frame is 5000 bytes: five 960-byte
        // packets and one of 200.
        val frameLength = minOf(packageSize * packageCount, size - offset)
        val frame = ByteArray(frameLength)
        // The source is opened again for each frame and skipped forward to offset.
        openSource().use { input ->
            skipFully(input, offset.toLong())
            var read = 0
            while (read < frameLength) {
                val count = input.read(frame, read, frameLength - read)
                // A negative count means the source ended before the frame was filled.
                if (count < 0) throw WKFileTransferException(errorCode = 3, message = "Read fail: $srcUri")
                read += count
            }
        }
        var start = 0
        while (start < frameLength) {
            val end = minOf(start + packageSize, frameLength)
            val data = _FileData.newBuilder()
                .setOffset(offset + start)
                .setData(ByteString.copyFrom(frame, start, end - start))
                .build()
            channel.sendPacket(ProtocolPacket(CMD, KEY_DATA, data.toByteArray()))
            start = end
        }
    }

    private fun openSource(): InputStream {
        return connector.application.contentResolver.openInputStream(srcUri)
            ?: throw WKFileTransferException(errorCode = 3, message = "Open file: $srcUri")
    }

    private fun skipFully(input: InputStream, count: Long) {
        var left = count
        while (left > 0) {
            val skipped = input.skip(left)
            if (skipped <= 0) {
                // When skip makes no progress, reading one byte either moves on or shows the
                // stream has ended.
                if (input.read() < 0) throw WKFileTransferException(errorCode = 3, message = "Read fail: $srcUri")
                left--
            } else {
                left -= skipped
            }
        }
    }

    private fun await(responses: ArrayBlockingQueue<ProtocolPacket>, key: Byte): ProtocolPacket {
        while (true) {
            // Each poll waits up to 10 s, and packets with another key are discarded. A timeout
            // throws code 9 when the channel is disconnected, else 0.
            val packet = responses.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                ?: throw WKFileTransferException(errorCode = if (channel.isConnected()) 0 else 9)
            if (packet.key == key) return packet
        }
    }

    companion object {
        private const val TAG = "Pb#OtaSender"
        private const val CMD: Byte = 6
        private const val KEY_HEAD: Byte = 0x21
        private const val KEY_DATA: Byte = 0x22
        private const val KEY_END: Byte = 0x23
        private const val DEFAULT_PACKAGE_SIZE = 960
        private const val DEFAULT_PACKAGE_COUNT = 20
        private const val MAX_RESENDS = 5
        private const val RESPONSE_TIMEOUT_MS = 10_000L
    }
}

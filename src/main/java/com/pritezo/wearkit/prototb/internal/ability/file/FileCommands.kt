/*
 * Sends requests that each carry a protobuf-encoded path, and turns the device's replies into API
 * models: deleting a file, reading a directory's space, listing files and watching file changes.
 * Each request goes through the given PbConnector, whose helpers return Rx types, and the private
 * mappers and filters below are the stages plugged into those chains. Listing uses a decoding
 * operation, so a reply split over several packets is parsed part by part and merged before its
 * entries get the requested path put in front. Change events do not come from a request but from
 * the connector's shared packet stream, filtered per subscriber.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import android.util.SparseArray
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileOp
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.operation.DecodingPacketOperation
import com.pritezo.wearkit.prototb.internal.pb._DirSpace
import com.pritezo.wearkit.prototb.internal.pb._FileList
import com.pritezo.wearkit.prototb.internal.pb._FileOperation
import com.pritezo.wearkit.prototb.internal.pb._FilePath
import com.pritezo.wearkit.prototb.internal.requestOperation
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import timber.log.Timber

internal object FileCommands {

    const val TAG = "Pb#File"

    /**
     * Only the send is awaited here; nothing from any reply is mapped into the result.
     */
    fun deleteFile(connector: PbConnector, path: String): Completable {
        return connector.sendPacketWithTimeout(ProtocolPacket(6, 51, _FilePath.newBuilder().setPath(path).build().toByteArray()))
    }

    fun getDirSpace(connector: PbConnector, path: String): Single<WKDirSpace> {
        return connector.requestPacket(ProtocolPacket(6, 49, _FilePath.newBuilder().setPath(path).build().toByteArray()))
            .map(DirSpaceMapper)
    }

    fun listFiles(connector: PbConnector, path: String): Single<List<WKFileInfo>> {
        val packet = ProtocolPacket(6, 50, _FilePath.newBuilder().setPath(path).build().toByteArray())
        // Each part of the reply is parsed by FileListParser and merged into one _FileList before
        // its entries are mapped with the requested path as prefix.
        return connector.requestOperation(DecodingPacketOperation(packet, FileListParser())).map(PrefixedFileInfoMapper(path))
    }

    /**
     * Every packet the connector sees passes through this chain, so each subscriber gets only
     * change events whose path starts with dir; a packet that fails to parse still yields an
     * event, marked OTHERS.
     */
    fun observeChanges(connector: PbConnector, dir: String): Observable<WKFileChange> {
        return connector.packetSubject
            .filter(ChangePacketFilter)
            .map(FileChangeMapper)
            .filter(PathPrefixFilter(dir))
    }

    /**
     * Parses the reply body as _DirSpace and copies total and free unchanged; a malformed body
     * makes parseFrom throw, which fails the Single.
     */
    private object DirSpaceMapper : Function<ProtocolPacket, WKDirSpace> {
        override fun apply(t: ProtocolPacket): WKDirSpace {
            return toDirSpace(t)
        }

        private fun toDirSpace(packet: ProtocolPacket): WKDirSpace {
            val dirSpace = _DirSpace.parseFrom(packet.data)
            return WKDirSpace(
                dirSpace.total,
                dirSpace.free
            ).also {
                Timber.tag(TAG).i(it.toString())
            }
        }

    }

    /**
     * Decoder for a file list that may arrive split over several packets: each part's bytes become
     * one _FileList, and buildResult merges them.
     */
    private class FileListParser internal constructor() : DecodingPacketOperation.SparsePacketDecoder<_FileList>() {
        override fun parseBytes(bytes: ByteArray): _FileList {
            return _FileList.parseFrom(bytes)
        }

        override fun buildResult(list: SparseArray<_FileList>): _FileList {
            // The part keyed 0 must be present, or !! throws; it is the base whose other fields
            // the merged result keeps.
            val fileList = list[0]!!
            if (list.size() == 1) {
                Timber.tag(TAG).i("get files:%s", fileList.toString())
                return fileList
            } else {
                val builder = fileList.toBuilder()
                // Keys 1 up to size-1 are read in order and their files appended after the first
                // part's, skipping a missing key; e.g. parts with 2, 3 and 1 files give one list
                // of 6.
                for (i in 1 until list.size()) {
                    val result = list[i]
                    if (result != null) {
                        builder.addAllFiles(result.filesList)
                    }
                }
                val allFileList = builder.build()
                Timber.tag(TAG).i("get files:%s", allFileList.toString())
                return allFileList
            }
        }
    }

    private class PrefixedFileInfoMapper(private val prefix: String) : Function<_FileList, List<WKFileInfo>> {

        override fun apply(t: _FileList): List<WKFileInfo> {
            return toFileInfos(t)
        }

        private fun toFileInfos(list: _FileList): List<WKFileInfo> {
            // Each entry's path is joined to the requested directory with a slash, and a size of 0
            // is reported as -1; e.g. prefix /music with entry a.mp3 of size 0 gives /music/a.mp3
            // and -1, while size 42 stays 42.
            return list.filesList.map {
                WKFileInfo(
                    "$prefix/${it.path}",
                    it.size.let { size ->
                        if (size == 0L) -1L else size
                    }
                )
            }
        }
    }

    private object ChangePacketFilter : Predicate<ProtocolPacket> {
        override fun test(t: ProtocolPacket): Boolean {
            return isChangePacket(t)
        }

        private fun isChangePacket(packet: ProtocolPacket): Boolean {
            // Only packets with this exact cmd and key pair count as change notifications; all
            // others are dropped before any parsing.
            return packet.cmd == 6.toByte() && packet.key == 53.toByte()
        }
    }

    private object FileChangeMapper : Function<ProtocolPacket, WKFileChange> {

        override fun apply(t: ProtocolPacket): WKFileChange {
            return toFileChange(t)
        }

        private fun toFileChange(packet: ProtocolPacket): WKFileChange {
            try {
                val change = _FileOperation.parseFrom(packet.data)
                // Op codes 0 and 1 map to DELETE and CLEAR; any other code falls back to OTHERS.
                val op = when (change.op) {
                    0 -> WKFileOp.DELETE
                    1 -> WKFileOp.CLEAR
                    else -> WKFileOp.OTHERS
                }
                return WKFileChange(op, change.path)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                return WKFileChange(WKFileOp.OTHERS, "")
            }
        }
    }

    private class PathPrefixFilter(private val prefix: String) : Predicate<WKFileChange> {
        override fun test(t: WKFileChange): Boolean {
            return matchesPrefix(t)
        }

        private fun matchesPrefix(change: WKFileChange): Boolean {
            // A plain string prefix test, so dir /a also matches /ab/x, not just entries inside
            // /a.
            return change.path.startsWith(prefix)
        }
    }

}

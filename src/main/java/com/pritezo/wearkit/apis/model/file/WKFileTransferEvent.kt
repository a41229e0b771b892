package com.pritezo.wearkit.apis.model.file

/**
 * What a transfer of files from the device reports on the way. Batch transfers report
 * [OnFileProgress], [OnFileCompleted] and at last [OnAllCompleted]; a peer-to-peer pull reports
 * [Status], [Progress] and [Ready] for each file.
 */
abstract class WKFileTransferEvent {

    /** File [index] of [count]: [progress] percent at [speed] bytes per second. */
    class OnFileProgress(val index: Int, val count: Int, val progress: Int, val speed: Double) : WKFileTransferEvent()

    /** File [index] of [count] moved from [devicePath] to [savePath]. */
    class OnFileCompleted(
        val index: Int,
        val count: Int,
        val devicePath: String,
        val savePath: String,
        val extraJson: String?,
    ) : WKFileTransferEvent()

    class OnAllCompleted(val devicePaths: List<String>, val savePaths: List<String>) : WKFileTransferEvent()

    /** The link for file [id] is in [status]. */
    class Status(val id: Int, val status: P2pFileStatus, val value: Int) : WKFileTransferEvent()

    /** File [id] is [value] percent done. */
    class Progress(val id: Int, val value: Int) : WKFileTransferEvent()

    /** A file arrived. */
    class Ready(val info: WKFileInfo) : WKFileTransferEvent()
}

/** The state of a peer-to-peer file link. */
enum class P2pFileStatus {
    Idle,
    Preparing,
    TransportPrepared,
    Transferring,
    Other,
}

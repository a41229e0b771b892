/*
 * Events for a multi-file transfer: per-file progress, each file's completion with its device and
 * save paths, then a final event listing all paths.
 */
package com.pritezo.fitcloud.sdk.model.file

sealed class FcFileTransferEvent {
    class OnFileProgress(
            val index: Int,
            val count: Int,
            val progress: Int,
            val speed: Double
    ) : FcFileTransferEvent()

    class OnFileCompleted(
            val index: Int,
            val count: Int,
            val devicePath: String,
            val savePath: String,
            val extraJson: String? = null,
    ) : FcFileTransferEvent()

    class OnAllCompleted(
            val devicePaths: List<String>,
            val savePaths: List<String>,
    ) : FcFileTransferEvent()
}

package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import java.io.File

/**
 * Maps raw [FcFileTransferEvent] instances emitted by the underlying file-transfer library
 * into the events handed on to callers.
 *
 * When [skipFirst] is set, progress of the first transfer (index 1) is dropped and every
 * other event index and count is shifted down by 1.
 *
 * A completed config file is never reported: its text is read through [readConfig], the marks
 * parsed by [markParser] are kept by file name and attached to later completed files, and the
 * config file is deleted. Config entries are also filtered out of the final batch event.
 */
internal class FileTransferEventMapper(
    private val skipFirst: Boolean,
    private val markParser: FileMetadataReader?,
    private val readConfig: (String) -> String = { File(it).readText() }
) {
    private val marks = mutableMapOf<String, String>()

    fun mapEvent(event: FcFileTransferEvent): FcFileTransferEvent? {
        return when (event) {
            is FcFileTransferEvent.OnFileProgress -> mapProgress(event)
            is FcFileTransferEvent.OnFileCompleted -> mapCompleted(event)
            is FcFileTransferEvent.OnAllCompleted -> mapAllCompleted(event)
        }
    }

    private fun mapProgress(progress: FcFileTransferEvent.OnFileProgress): FcFileTransferEvent? {
        return if (skipFirst && progress.index == 1) {
            null
        } else if (!skipFirst) {
            progress
        } else {
            FcFileTransferEvent.OnFileProgress(
                index = progress.index - 1,
                count = shiftCount(progress.count),
                progress = progress.progress,
                speed = progress.speed
            )
        }
    }

    private fun mapCompleted(completed: FcFileTransferEvent.OnFileCompleted): FcFileTransferEvent? {
        if (FileCategoryHelper.isConfigFile(completed.devicePath)) {
            // Config file: collect its marks, then delete it.
            deleteFile(completed.savePath)
            return null
        }
        val mark = marks[completed.devicePath.substringAfterLast('/')]
        return if (!skipFirst) {
            FcFileTransferEvent.OnFileCompleted(
                index = completed.index,
                count = completed.count,
                devicePath = completed.devicePath,
                savePath = completed.savePath,
                extraJson = mark
            )
        } else {
            FcFileTransferEvent.OnFileCompleted(
                index = completed.index - 1,
                count = shiftCount(completed.count),
                devicePath = completed.devicePath,
                savePath = completed.savePath,
                extraJson = mark
            )
        }
    }

    private fun mapAllCompleted(completed: FcFileTransferEvent.OnAllCompleted): FcFileTransferEvent {
        // Filter out config entries.
        val pairs = completed.devicePaths
            .zip(completed.savePaths)
            .filter { (path, _) -> !FileCategoryHelper.isConfigFile(path) }
        return FcFileTransferEvent.OnAllCompleted(
            devicePaths = pairs.map { it.first },
            savePaths = pairs.map { it.second }
        )
    }

    private fun deleteFile(path: String) {
        val text = readConfig(path)
        markParser?.let { this.marks.putAll(it.readMetadata(text)) }
        runCatching { File(path).delete() }
    }

    private fun shiftCount(count: Int): Int {
        return if (count < 0) {
            count
        } else {
            (count - 1).coerceAtLeast(0)
        }
    }
}

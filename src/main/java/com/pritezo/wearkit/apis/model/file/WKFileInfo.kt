package com.pritezo.wearkit.apis.model.file

import android.net.Uri
import java.io.File

/**
 * A file on the device: its [path] and [size] in bytes (-1 unknown). A file pulled from the
 * device also has its [id], [name], the local [file] and the device's [extra] data.
 */
class WKFileInfo(val path: String, val size: Long) {

    var id: Int = -1
        private set
    var name: String? = null
        private set
    var file: File? = null
        private set
    var extra: String? = null
        private set

    constructor(id: Int, name: String, file: File, extra: String?, size: Long) : this(file.path, size) {
        this.id = id
        this.name = name
        this.file = file
        this.extra = extra
    }

    override fun toString(): String = "WKFileInfo(path=$path, size=$size, id=$id, name=$name)"
}

/** The free and total bytes of a folder on the device (-1 unknown). */
data class WKDirSpace(val total: Long, val free: Long)

/** A file on the device changed ([op]) at [path]. */
data class WKFileChange(val op: WKFileOp, val path: String)

enum class WKFileOp {
    DELETE,
    CLEAR,
    OTHERS,
}

/** A file to be fetched: where ([uri]) and its [size] in bytes (0 unknown). */
class WKResources @JvmOverloads constructor(downloadUri: Uri, fileSize: Long = 0) {
    val uri: Uri = downloadUri
    val size: Long = fileSize

    fun copy(uri: Uri = this.uri, size: Long = this.size): WKResources = WKResources(uri, size)

    override fun equals(other: Any?): Boolean = other is WKResources && other.uri == uri && other.size == size
    override fun hashCode(): Int = uri.hashCode() * 31 + size.hashCode()
    override fun toString(): String = "WKResources(uri=$uri, size=$size)"
}

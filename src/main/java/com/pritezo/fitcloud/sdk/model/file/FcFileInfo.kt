package com.pritezo.fitcloud.sdk.model.file

/**
 * Describes a file by path and size, deriving its name from the path.
 */
data class FcFileInfo(val path: String, val size: Long) {
    /**
     * Text after the last "/", so "a/b/c.bin" gives "c.bin"; a path without "/" gives the whole
     * path.
     */
    val name = path.substringAfterLast("/")

    @Suppress("DuplicatedCode")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FcFileInfo) return false
        if (path != other.path) return false
        if (size != other.size) return false
        return true
    }

    @Suppress("DuplicatedCode")
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + size.hashCode()
        return result
    }
}

// Stand-in for the glasses/watch vendor SDK's file writer (com.dornerex.sdk.utils), not served.
package com.dornerex.sdk.utils

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

object FileIOUtils {
    /** Writes [bytes] to [path] through a channel; [isForce] forces them to the disk. */
    @JvmStatic
    fun writeFileFromBytesByChannel(path: String, bytes: ByteArray, isForce: Boolean): Boolean {
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).channel.use { channel ->
            channel.write(ByteBuffer.wrap(bytes))
            if (isForce) channel.force(true)
        }
        return true
    }
}

package com.pritezo.fitcloud.sdk.v2.ota

import com.pritezo.wearkit.base.ota.OtaFileType
import com.pritezo.wearkit.base.ota.internal.file.OtaFileBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class OtaParserTest {

    /** The start command names the type of the file's items; header byte 19 counts them. */
    @Test
    fun theTypeOfAPackedFilesItemIsReadFromItsHeader() {
        val file = OtaFileBuilder.packContent(ByteArray(100) { it.toByte() }, OtaFileType.WATCHFACE, "dial_12.bin")
        assertEquals(OtaFileType.WATCHFACE, OtaParser.readUniformItemByte(file))
    }
}

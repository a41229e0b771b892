package com.pritezo.fitcloud.sdk.internal.ability.file

/**
 * Parses a transfer config file and extracts the marking points of each file
 * from "file:" + "mark:" line pairs:
 *
 *   ...
 *   file:0
 *   mark:0, 100, 200, 300, 400, 500
 *
 * The marking points are wrapped as `{"marks":[0,100,200,300,400,500]}`,
 * keyed by the text after "file:".
 */
internal object MarkConfigParser : FileMetadataReader {
    override fun readMetadata(configText: String): Map<String, String> {
        val lines = configText.replace("\r", "").split('\n')
        val result = mutableMapOf<String, String>()
        var i = 0
        while (i < lines.size) {
            val fileLine = lines[i]
            if (fileLine.startsWith("file:")) {
                val index = fileLine.removePrefix("file:").trim()
                val markLine = lines.getOrNull(i + 1)
                if (index.isNotEmpty() && markLine != null && markLine.startsWith("mark:")) {
                    val marks = parseMarkList(markLine.removePrefix("mark:"))
                    if (marks.isNotEmpty()) {
                        result[index] = "{\"marks\":[${marks.joinToString(",")}]}"
                    }
                    i += 2
                    continue
                }
            }
            i++
        }
        return result
    }

    private fun parseMarkList(markList: String): List<Int> {
        if (markList.isEmpty()) return emptyList()
        return markList.split(',').mapNotNull { it.trim().toIntOrNull() }
    }
}

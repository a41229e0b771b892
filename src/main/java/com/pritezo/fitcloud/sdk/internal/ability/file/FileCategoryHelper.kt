package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.model.file.FcFileInfo

/**
 * 各分类特有的约定：配置文件名，以及可选的
 * [FileMetadataReader]（仅 RECORD 分类有）。
 */
internal object FileCategoryHelper {

    // Matches any "extra.<N>.config" name, N being a decimal number
    private val EXTRA_CONFIG_REGEX = Regex("extra\\.\\d+\\.config")

    /** The config filename of [category], "extra.<N>.config". */
    fun configFileName(category: FileType2): String =
        "extra.${category.toTypeCode().toInt() and 0xFF}.config"

    /** Decoder for this category's config file, or null if it carries none. */
    fun handlerFor(category: FileType2): FileMetadataReader? = when (category) {
        FileType2.RECORD -> MarkConfigParser
        else -> null
    }

    /** True if [path] is any file's config file ("extra.<N>.config" regardless of N). */
    fun isConfigFile(path: String): Boolean =
        EXTRA_CONFIG_REGEX.matches(path.substringAfterLast("/"))

    /** True if [path] is the config file belonging to [category] (basename match). */
    fun isCategoryFile(path: String, category: FileType2): Boolean =
        path.substringAfterLast("/") == configFileName(category)

    /**
     * Moves the category's own config file, if present, to the front of [files].
     */
    fun sortCategoryFirst(files: List<FcFileInfo>, category: FileType2): List<FcFileInfo> {
        val cfg = configFileName(category)
        // Only the first basename match moves to the front, but the filter drops every match, so
        // duplicates collapse to one. For example, [a, extra.3.config, b] becomes [extra.3.config,
        // a, b].
        val cfgFile = files.firstOrNull { it.path.substringAfterLast("/") == cfg }
        val rest = files.filter { it.path.substringAfterLast("/") != cfg }
        // With no match, the other files keep their order.
        return if (cfgFile != null) listOf(cfgFile) + rest else rest
    }
}

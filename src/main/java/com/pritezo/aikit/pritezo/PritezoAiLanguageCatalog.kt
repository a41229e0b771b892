package com.pritezo.aikit.pritezo

/** Pritezo AI language catalog. */
public data class PritezoAiLanguageCatalog(
    val catalogVersion: String,
    val followAppFallback: String?,
    val languages: List<PritezoAiLanguage>,
)

package com.pritezo.wearkit.apis.model.dial

/** A dial on the device. */
data class WKDialInfo(
    val dialId: String,
    val type: WKDialType,
    val isSelected: Boolean,
)

enum class WKDialType {
    /** Came with the device; may not be uninstalled. */
    BUILT_IN,
    /** Made by the user. */
    CUSTOM,
    /** Installed from the cloud. */
    NORMAL,
}

/** A space where a dial can go: [total] bytes, holding the dial [boundId] if any. */
data class WKDialSpace(
    val total: Long,
    val boundId: String?,
) {
    /** The bytes a dial installed there may take (it replaces the bound one). */
    val free: Long get() = total
}

/** The picture quality of a custom dial's images. */
enum class WKDialQuality {
    SD,
    LOSSLESS,
}

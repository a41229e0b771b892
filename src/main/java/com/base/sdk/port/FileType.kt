/*
 * Maps each transferable file kind to its integer type code.
 */
package com.base.sdk.port

enum class FileType(val type: Int) {
    MUSIC(1),
    OTA(2),
    DIAL(3),
    DIAL_COVER(4),
    OTA_UPEX(5),
    TXT(6),
    AVI(7),
    SPORT(8),
}

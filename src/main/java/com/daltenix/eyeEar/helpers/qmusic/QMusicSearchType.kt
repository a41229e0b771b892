/*
 * Search categories, each holding an integer in its type field. The values are not contiguous:
 * they skip 5 and 6, and the last two are 100 and 101.
 */
package com.daltenix.eyeEar.helpers.qmusic

enum class QMusicSearchType(val type: Int) {
    SEARCH_TYPE_SONG(0),
    SEARCH_TYPE_SINGER(1),
    SEARCH_TYPE_ALBUM(2),
    SEARCH_TYPE_FOLDER(3),
    SEARCH_TYPE_MV(4),
    SEARCH_TYPE_LYRIC(7),
    SEARCH_TYPE_USER(8),
    SEARCH_TYPE_SIMILAR_SONG(9),
    SEARCH_TYPE_MIX(100),
    SEARCH_TYPE_MIX_NEW(101),
}

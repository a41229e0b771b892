/*
 * Runtime exception carrying an integer error code; the companion defines two code values.
 */
package com.pritezo.aibuds

class DeleteSongException : RuntimeException {
    val error: Int

    constructor(error: Int) : super() {
        this.error = error
    }

    companion object {
        const val ERROR_DELETE_SONG = 1
        const val ERROR_DELETE_SONG_RESULT = 2
    }
}

/*
 * An unchecked exception carrying an Int error code, such as one of the constants below; toString
 * shows only that code, for example "error:4".
 */
package com.pritezo.aibuds

class TransferFileException(val error: Int) : RuntimeException() {
    companion object {
        const val ERROR_CREATE_FILE = 1
        const val ERROR_ENTER_TRANSFER_MODE = 2
        const val ERROR_ENTER_TRANSFER_MODE_RESULT = 3
        const val ERROR_WRITE = 4
        const val ERROR_INVALID = 5
    }

    override fun toString(): String {
        return "error:$error"
    }
}

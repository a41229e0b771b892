/*
 * Converts a numeric file-change notification into a WKFileChange. Code 132 becomes DELETE, and
 * every other code, including 133, becomes OTHERS. The path is always empty.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileOp
import io.reactivex.rxjava3.functions.Function

internal object FileChangeMapper : Function<Number, WKFileChange> {
    override fun apply(it: Number): WKFileChange {
        // The Number is narrowed with toInt, so a value such as 132.7 becomes 132 and maps to
        // DELETE.
        return toFileChange(it.toInt())
    }

    private fun toFileChange(code: Int): WKFileChange {
        return when (code) {
            132 -> WKFileChange(WKFileOp.DELETE, "")
            133 -> WKFileChange(WKFileOp.OTHERS, "")
            else -> WKFileChange(WKFileOp.OTHERS, "")
        }
    }
}

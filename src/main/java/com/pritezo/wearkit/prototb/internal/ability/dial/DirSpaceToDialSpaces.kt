/*
 * Turns a directory space reply into a one-element dial space list whose total is the directory's
 * free space and which has no bound dial.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import io.reactivex.rxjava3.functions.Function

internal object DirSpaceToDialSpaces : Function<WKDirSpace, List<WKDialSpace>> {
    override fun apply(t: WKDirSpace): List<WKDialSpace> {
        return listOf(WKDialSpace(total = t.free, boundId = null))
    }
}

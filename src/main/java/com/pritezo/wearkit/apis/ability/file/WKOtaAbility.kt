/*
 * Updates the device over the air from the bin file, emitting progress as Int values.
 */
package com.pritezo.wearkit.apis.ability.file

import io.reactivex.rxjava3.core.Observable
import java.io.File

interface WKOtaAbility {
    fun ota(bin: File): Observable<Int>
}

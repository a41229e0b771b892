/*
 * Marks device log pulling as unsupported: compat reports false, and pull yields a stream that
 * fails with WKUnsupportedException when subscribed, emitting no ProgressResult first.
 */
package com.pritezo.wearkit.shenju.ability.file

import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import java.io.File

class UnsupportedLogAbility : WKLogAbility {
    override val compat: WKLogAbility.Compat = UnsupportedLogCompat()

    class UnsupportedLogCompat : WKLogAbility.Compat {
        override val isSupport: Boolean get() {
            return false
        }
    }

    override fun pull(): Observable<ProgressResult<File>> {
        return Observable.error(WKUnsupportedException())
    }
}

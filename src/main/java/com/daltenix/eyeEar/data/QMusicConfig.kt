/*
 * Serializable config whose optional android entry holds appId and privateKey; the private setters
 * mean outside code can only read them.
 */
package com.daltenix.eyeEar.data

import kotlinx.serialization.Serializable

@Serializable
class QMusicConfig {
    var android: Item? = null
        private set

    @Serializable
    class Item {
        var appId: String? = null
            private set
        var privateKey: String? = null
            private set
    }
}

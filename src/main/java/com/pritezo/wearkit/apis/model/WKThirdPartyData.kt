package com.pritezo.wearkit.apis.model

/** Data that the device passes between the phone and a third party's service, as it is. */
class WKThirdPartyData(val type: Type, val data: ByteArray) {

    enum class Type {
        /** The StarBurst AI service. */
        STAR_BURST,
    }
}

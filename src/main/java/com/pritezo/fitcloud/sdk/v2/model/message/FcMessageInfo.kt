package com.pritezo.fitcloud.sdk.v2.model.message

/**
 * A message from the watch: its [type] (see FcMessageType) and, for some types, the value that
 * came with it.
 */
class FcMessageInfo @JvmOverloads constructor(val type: Int, val data: Any? = null) {
    override fun toString(): String = "FcMessageInfo(type=$type, data=$data)"
}

/*
 * Logs the remote address, protocol and TLS version each time an OkHttp call gets a connection;
 * each read is wrapped so that logging cannot fail the call.
 */
package com.daltenix.eyeEar.helpers.task

import com.daltenix.eyeEar.utils.LogUtils
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener

class ConnectionLogListener : EventListener() {

    override fun connectionAcquired(call: Call, connection: Connection) {
        val socketRemote = runCatching { connection.socket().remoteSocketAddress?.toString() }
            .getOrNull()
            ?: "-"

        val protocol = runCatching { connection.protocol().toString() }
            .getOrNull()
            ?: "-"

        // Gives "none" for a plain connection with no handshake, and "-" when reading the value
        // throws.
        val tlsVersion = runCatching {
            connection.handshake()?.tlsVersion?.javaName ?: "none"
        }.getOrNull() ?: "-"

        LogUtils.log("Mluo ws connection acquired: remote=$socketRemote protocol=$protocol tls=$tlsVersion")
    }


}

// Part of the stand-in for the glasses/watch vendor SDK (not served): the requests that the SDK's
// own apps and settings make. Their values go as UTF-8 JSON in the node's data; a write or a
// command is answered with an error code in FMT_ERRCODE, 0 for success.
package com.dornerex.sdk

import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.entity.RequestType
import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.lang.reflect.Type

private val gson = Gson()

private fun nodes(urn: ByteArray, data: ByteArray) = PayloadPackage().apply { putData(urn, data) }

fun urn(text: String): ByteArray = text.toByteArray(Charsets.ISO_8859_1)

fun json(value: Any?): ByteArray = gson.toJson(value).toByteArray(Charsets.UTF_8)

fun <T> NodeData.value(type: Type): T = gson.fromJson(String(data, Charsets.UTF_8), type)

private fun NodeData.succeeded() = dataFmt != DataFormat.FMT_ERRCODE || (data.isNotEmpty() && data[0].toInt() == 0)

/** Writes [data] to the node; true when the device took it. */
fun SJUniWatch.write(urn: ByteArray, data: ByteArray): Single<Boolean> =
    request(nodes(urn, data), RequestType.REQ_TYPE_WRITE).map { it.succeeded() }

/** Has the device do what the node names, with [data]; true when it did. */
fun SJUniWatch.execute(urn: String, data: ByteArray = ByteArray(0)): Single<Boolean> =
    request(nodes(urn(urn), data), RequestType.REQ_TYPE_EXECUTE).map { it.succeeded() }

/** A value the device keeps under a node: read, written, and pushed when it changes there. */
class NodeValue<T>(private val watch: SJUniWatch, private val urn: String, private val type: Type) {
    fun get(): Single<T> = watch.read(nodes(urn(urn), ByteArray(0))).map { it.value<T>(type) }

    fun set(value: T): Single<Boolean> = watch.write(urn(urn), json(value))

    fun observeChange(): Observable<T> = watch.observeNode(urn).map { it.value<T>(type) }
}

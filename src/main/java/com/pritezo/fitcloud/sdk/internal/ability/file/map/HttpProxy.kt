/*
 * Carries HTTP requests from the connected device out to the phone's network and sends back the
 * answers. Packets that pass the request filter move onto one single-thread scheduler and go to
 * FragmentAssembler; a complete body is decoded and run through OkHttpExecutor on the io
 * scheduler. The response returns to the single thread, is encoded, split by MTU and sent back
 * fragment by fragment. The connection-state and packet subscriptions start at construction and
 * share the assembler and the set of in-flight work, and [dispose] ends them.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.map

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * HTTP-over-BLE 代理：订阅 Connector 下行 CMD=0x08 KEY=0xB4 包，重组分片，
 * 解码请求、执行手机侧 HTTP，并按 MTU 分片以 KEY=0xB5 回包。
 * 连接断开时复位重组并清理进行中的请求；[dispose] 时释放全部订阅。
 */
internal class HttpProxy(private val connector: FcConnectorImpl) {

    companion object {
        private const val TAG = "Fc#HttpProxy"
    }

    // 接收包类型过滤：CMD=0x08 + KEY=0xB4。
    private object HttpRequestPacketFilter : Predicate<FcProtocolPacket> {
        /**
         * Key bytes are signed, so toInt on 0xB4 gives -76; comparing with the Int literal 0xB4
         * (180) would never match.
         */
        override fun test(it: FcProtocolPacket): Boolean {
            return it.cmdId.toInt() == 8 && it.keyId.toInt() == -76
        }
    }

    /**
     * One thread runs packet handling, response sending and state changes, one at a time and in
     * arrival order; FragmentAssembler relies on this instead of locking.
     */
    private val scheduler: Scheduler = Schedulers.single()
    private val assembler = FragmentAssembler()
    /**
     * Holds in-flight HTTP calls and response sends; clear() cancels them but leaves the container
     * usable for later requests.
     */
    private val disposables = CompositeDisposable()

    private val stateSubscription: Disposable = connector.observerConnectorState()
        .observeOn(scheduler)
        .subscribe { state ->
            if (state != ConnectorState.CONNECTED) {
                // 连接断开时丢弃任何半拼状态，避免旧 total 污染恢复后的新请求。
                assembler.reset()
                // Cancels pending calls and sends, so an answer to a request made before the drop
                // is never sent on the next link.
                disposables.clear()
            }
        }

    /**
     * Filtering happens before the hop to the scheduler, so unrelated packets never queue there;
     * the error handler only logs, and an upstream error ends the subscription.
     */
    private val packetSubscription: Disposable = connector.observerProtocolPacket()
        .filter(HttpRequestPacketFilter)
        .observeOn(scheduler)
        .subscribe({ packet ->
            handleRequestPacket(packet)
        }, { throwable: Throwable ->
            Timber.tag(TAG).w(throwable, "HTTP proxy receive error")
        })

    /** 解码分片、拼装完整请求并发起 HTTP 代理调用。 */
    private fun handleRequestPacket(packet: FcProtocolPacket) {
        try {
            // A null payload becomes an empty array; any exception from decoding lands in the
            // catch below.
            val fragment = HttpTlvCodec.decodeFragment(packet.keyData ?: byteArrayOf())
            // Returns here until the last missing fragment arrives; with total 3, the first two
            // packets stop here and the third yields the joined body.
            val requestBytes = assembler.addFragment(fragment) ?: return
            val request = HttpTlvCodec.decodeRequest(requestBytes)
            Timber.tag(TAG).d(
                "HTTP request id=%d %s %s",
                request.id,
                request.method,
                request.url
            )
            // The blocking call runs on io; its result comes back on the single thread and is
            // tracked so a disconnect or [dispose] cancels it.
            val disposable = OkHttpExecutor.executeAsync(request)
                .subscribeOn(Schedulers.io())
                .observeOn(scheduler)
                .subscribe({ response ->
                    sendHttpResponse(response)
                }, { throwable: Throwable ->
                    Timber.tag(TAG).w(throwable, "HTTP proxy execute error")
                    // 兜底：OkHttpExecutor 正常已吞所有异常，这里对 UNKNOWN(255) 仍回包。
                    sendHttpResponse(
                        HttpTlvCodec.Response(
                            id = request.id,
                            status = 255,
                            code = 0
                        )
                    )
                })
            disposables.add(disposable)
        } catch (e: Exception) {
            // 损坏分包（如负 total）：丢弃并复位，绝不崩溃 / 外抛。
            Timber.tag(TAG).w(e, "Invalid HTTP request packet, drop")
            // Drops any half-built request so its fragments cannot mix with the next one.
            assembler.reset()
        }
    }

    /** 编码回包并发送：优先使用 MTU 计算分片上限。 */
    private fun sendHttpResponse(response: HttpTlvCodec.Response) {
        try {
            // 回包分片尺寸跟随 MTU，缺省为 277。
            val mtu: Int = connector.featureConfig.mtuConfig.mtu ?: 277
            val payload = HttpTlvCodec.encodeResponse(response)
            val fragments = HttpTlvCodec.splitIntoFragments(payload, mtu)
            // concatMapCompletable sends fragments strictly in order, each only after the previous
            // send completes; a failed send stops the rest.
            val disposable = Observable.fromIterable(fragments)
                .concatMapCompletable { fragment ->
                    PacketSender.send(
                        8.toByte(),
                        (-75).toByte(),
                        fragment,
                        connector
                    )
                }
                .subscribe({
                    // Logged only after every fragment has been sent.
                    logResponse(response, fragments)
                }, { throwable: Throwable ->
                    Timber.tag(TAG).w(throwable, "Send HTTP response failed")
                })
            disposables.add(disposable)
        } catch (e: Exception) {
            // The device gets no reply for this id when encoding or splitting fails.
            Timber.tag(TAG).w(e, "Encode HTTP response failed")
        }
    }

    /** 释放所有订阅与重组状态。 */
    fun dispose() {
        // Packet and state subscriptions end first, so no new work is added after the composite is
        // disposed.
        stateSubscription.dispose()
        packetSubscription.dispose()
        disposables.dispose()
        assembler.reset()
    }

    private fun logResponse(response: HttpTlvCodec.Response, fragments: List<ByteArray>) {
        Timber.tag(TAG).d(
            "HTTP response id=%d status=%d code=%d packets=%d",
            response.id,
            response.status,
            response.code,
            fragments.size
        )
    }
}

/*
 * Sends a text notification with up to five tags and yields one Int result. sendHeader builds and
 * sends the 8/3 header, then waits for the 8/4 answer; when there are tags, sendItems is
 * subscribed only after the header step emits, sends each tag's 8/5 and optional 8/6 packets, then
 * waits for the 8/7 answer. Byte lengths are capped per field so each length fits its count bytes,
 * and the tag count is capped at five in both steps so they agree. Device status codes travel as
 * ErrorCodeException and are turned back into plain results by ErrorCodeUnwrapper at the end of
 * the chain.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * 流程:
 * 1. 发送CMD 8/KEY 3的数据头(标题, 内容, 标签个数), 等待8/4的应答, 应答码非0时以该应答码结束;
 * 2. 若有标签, 依次发送每个标签的8/5(标题及部分URL)和8/6(剩余URL), 等待8/7的应答, 以其应答码作为结果;
 */
internal class TextNotifyOperation(val data: GgUserData) : FcProtocolOperation<Int>() {

    override fun protectedRun(
        emitter: ObservableEmitter<Int>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        // The wrapper receives the single Int, whether it comes from an answer or from an
        // unwrapped error code.
        val emitterWrapper = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)

        val second = if (data.cusQrds != null && data.cusQrds.isNotEmpty()) {
            // delaySubscription waits for the header step to emit its 0, so a non-zero header
            // answer or a header timeout stops the chain before any tag packet is sent; the
            // header's 0 itself is dropped, and the 8/7 byte becomes the result.
            sendItems(releaseSemaphore, fcProtocolQueue)
                .delaySubscription(sendHeader(releaseSemaphore, fcProtocolQueue))
        } else {
            // Without tags, the result is the 0 that ResultCodeChecker yields for a successful
            // header answer.
            sendHeader(releaseSemaphore, fcProtocolQueue)
        }

        // An ErrorCodeException becomes a normal onNext of its code; for any other error the
        // unwrapper rethrows, and RxJava delivers both errors together as a CompositeException.
        second.onErrorReturn(ErrorCodeUnwrapper.instance)
            .subscribe(emitterWrapper)
    }

    fun sendItems(
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ): Observable<Int> {
        // The create block below runs first and sends every tag packet; only after it completes is
        // this 8/7 listener subscribed, with a 15-second timeout, and firstOrError keeps just the
        // first answer.
        return fcProtocolQueue.receiveProtocolPacket()
            .filter(StatusReplyFilter.instance)
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .toObservable()
            .map(FirstByteMapper.instance)
            .delaySubscription(
                Observable.create<Any> { emitter ->

                    val cusQrds = data.cusQrds
                    if (cusQrds != null && cusQrds.isNotEmpty()) {
                        // Tags past the fifth are dropped, matching the count of at most 5 the
                        // header announced.
                        val count = min(5, cusQrds.size)
                        for (i in 0 until count) {
                            val item = cusQrds[i]

                            // A null or empty title gives null here, which later becomes a length
                            // of 0 and no copied bytes.
                            val itemTitle: ByteArray? = if (!item.tagTitle.isNullOrEmpty()) {
                                item.tagTitle.toByteArray(StandardCharsets.UTF_8)
                            } else {
                                null
                            }
                            val itemContent: ByteArray? = if (!item.tagUrl.isNullOrEmpty()) {
                                item.tagUrl.toByteArray(StandardCharsets.UTF_8)
                            } else {
                                null
                            }

                            // 1. send 信息
                            val itemTitleLength =
                                if (itemTitle != null) {
                                    // The title is capped at 60 bytes of its UTF-8 encoding, not
                                    // 60 characters.
                                    min(itemTitle.size, 60)
                                } else {
                                    0
                                }
                            val itemContentLength =
                                if (itemContent != null) {
                                    // The URL is capped at 366 bytes, more than one byte can
                                    // count, so its length takes two bytes below.
                                    min(itemContent.size, 366)
                                } else {
                                    0
                                }

                            // 1- 1
                            val stepData1 =
                                ByteArray(1 + 2 + 1 + itemTitleLength + min(itemContentLength, 190))

                            // 项1. 标签的标题长度
                            stepData1[0] = itemTitleLength.toByte()
                            // 项2. 标签的URL长度
                            stepData1[1] = (itemContentLength shr 8 and 0xFF).toByte()
                            // The URL length is stored big-endian in bytes 1 and 2: 300 bytes
                            // gives 0x01 then 0x2C.
                            stepData1[2] = (itemContentLength and 0xFF).toByte()
                            // 项3. 本包中携带的标签URL长度
                            val nextSendItemContentLength = min(
                                itemContentLength,
                                190
                            )
                            // Byte 3 counts the URL bytes carried in this packet, at most 190;
                            // counts above 127 become negative Kotlin bytes with the same unsigned
                            // bit pattern.
                            stepData1[3] = nextSendItemContentLength.toByte()

                            // 标签标题
                            if (itemTitle != null && itemTitleLength > 0) {
                                // The title starts at offset 4, right after the four length bytes.
                                System.arraycopy(itemTitle, 0, stepData1, 4, itemTitleLength)
                            }
                            //标签URL
                            if (itemContent != null && nextSendItemContentLength > 0) {
                                // The first URL part follows the title directly, so its offset
                                // shifts with the title length.
                                System.arraycopy(
                                    itemContent,
                                    0,
                                    stepData1,
                                    4 + itemTitleLength,
                                    nextSendItemContentLength
                                )
                            }

                            val packet1 = FcProtocolPacket(
                                cmdId = 8,
                                keyId = 5,
                                keyData = stepData1
                            )
                            // Any exception thrown by a send inside Observable.create is passed to
                            // the emitter as an error, which ends the whole chain.
                            fcProtocolQueue.sendProtocolPacket(packet1, releaseSemaphore)

                            // 1- 2
                            val remainingItemContentLength =
                                itemContentLength - nextSendItemContentLength
                            // Only URLs longer than 190 bytes need the 8/6 packet; the remainder
                            // is at most 366 - 190 = 176, which fits one unsigned byte. For a
                            // 300-byte URL, 8/5 carries 190 bytes and 8/6 carries 110.
                            if (remainingItemContentLength > 0) {
                                val id3Data = ByteArray(1 + remainingItemContentLength)
                                //项1.分包发送, 后续URL剩余长度
                                id3Data[0] = remainingItemContentLength.toByte()
                                //内容
                                if (itemContent != null) {
                                    // The remainder is copied from where the 8/5 part stopped, at
                                    // offset nextSendItemContentLength.
                                    System.arraycopy(
                                        itemContent,
                                        nextSendItemContentLength,
                                        id3Data,
                                        1,
                                        remainingItemContentLength
                                    )
                                }

                                val packet2 = FcProtocolPacket(
                                    cmdId = 8,
                                    keyId = 6,
                                    keyData = id3Data
                                )
                                // Each tag's 8/6 is sent right after its own 8/5, before the next
                                // tag's packets.
                                fcProtocolQueue.sendProtocolPacket(packet2, releaseSemaphore)
                            }
                        }
                    }

                    // Completing here is what lets the 8/7 listener above subscribe.
                    emitter.onComplete()
                }
            )
    }

    fun sendHeader(
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ): Observable<Int> {
        // The create block sends the header first; once it completes, this listener subscribes and
        // waits up to 15 seconds for the 8/4 answer, which ResultCodeChecker turns into 0 or an
        // ErrorCodeException.
        return fcProtocolQueue.receiveProtocolPacket()
            .filter(AckPacketFilter.instance)
            .timeout(15, TimeUnit.SECONDS)
            .firstOrError()
            .toObservable()
            .map(ResultCodeChecker.instance)
            .delaySubscription(
                Observable.create<Any> { emitter ->

                    // 0. send header
                    val headTitle: ByteArray? = if (!data.title.isNullOrEmpty()) {
                        data.title.toByteArray(StandardCharsets.UTF_8)
                    } else {
                        null
                    }
                    val headContent: ByteArray? = if (!data.msg.isNullOrEmpty()) {
                        data.msg.toByteArray(StandardCharsets.UTF_8)
                    } else {
                        null
                    }

                    val headTitleLength =
                        if (headTitle != null) {
                            // Caps of 70 title bytes and 175 content bytes keep each length within
                            // the single byte that holds it.
                            min(headTitle.size, 70)
                        } else {
                            0
                        }
                    val headContentLength =
                        if (headContent != null) {
                            min(headContent.size, 175)
                        } else {
                            0
                        }
                    // Header layout is title length, content length, tag count, then the title and
                    // content bytes with no separators.
                    val headStepData =
                        ByteArray(1 + 1 + 1 + headTitleLength + headContentLength)

                    // 项1. 标题长度
                    headStepData[0] = headTitleLength.toByte()
                    // 项2. 内容长度
                    headStepData[1] = headContentLength.toByte()
                    // 项3. 标签个数
                    val itemCount =
                        if (data.cusQrds != null) {
                            min(
                                data.cusQrds.size,
                                5
                            )
                        } else {
                            0
                        }
                    // The tag count uses the same cap of 5 as sendItems, so the device is told how
                    // many tag packets will follow.
                    headStepData[2] = itemCount.toByte()

                    // 标题
                    if (headTitle != null && headTitleLength > 0) {
                        System.arraycopy(headTitle, 0, headStepData, 3, headTitleLength)
                    }
                    // 内容
                    if (headContent != null && headContentLength > 0) {
                        // Content starts right after the title: a 10-byte title and a 20-byte
                        // message give a 33-byte array, with content at offset 13.
                        System.arraycopy(headContent, 0, headStepData, 3 + headTitleLength, headContentLength)
                    }

                    val headRequest = FcProtocolPacket(
                        cmdId = 8,
                        keyId = 3,
                        keyData = headStepData
                    )

                    // If this send throws, Observable.create passes the exception on as an error
                    // and the answer listener is never subscribed.
                    fcProtocolQueue.sendProtocolPacket(headRequest, releaseSemaphore)
                    emitter.onComplete()
                }
            )
    }

    /**
     * 设备应答的非0状态码
     */
    internal class ErrorCodeException(val code:Int) : RuntimeException()
}

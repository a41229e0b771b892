package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.message.FcHeartRateAlarm
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** The translation texts and the playback prepare message of the speech features. */
interface SpeechFeature {

    /** Sends [text] as the source (0) or target (1) text of a translation, in packets of at most [maxBytes]. */
    fun sendTranslateText(type: Int, text: String, end: Boolean, maxBytes: Int): Completable

    fun sendTranslatePlayPrepare(keyData: ByteArray): Completable
}

/**
 * Reads the heart rate alarm of a device status message: its kind (12 sport high, 13 sport low,
 * 14 rest high, 15 rest low), a reserved byte, the current rate and the limit.
 */
internal object HeartRateAlarmParser {
    fun parse(data: ByteArray): FcHeartRateAlarm? {
        if (data.size < 4) return null
        val type = when (data[0].toInt()) {
            12 -> FcHeartRateAlarm.Type.EXERCISE_MAX
            13 -> FcHeartRateAlarm.Type.EXERCISE_MIN
            14 -> FcHeartRateAlarm.Type.RESTING_MAX
            15 -> FcHeartRateAlarm.Type.RESTING_MIN
            else -> return null
        }
        return FcHeartRateAlarm(type, data[2].toInt() and 0xFF, data[3].toInt() and 0xFF)
    }
}

/**
 * Puts together the Ali agent data the device sends in pieces, each as setAliAgentData sends them:
 * the count of pieces, the piece's index, the total length (2 bytes), the piece's length (2 bytes)
 * and its bytes. Emits the whole data once the last piece came.
 */
internal class AliAgentDataObservable(private val source: Observable<FcProtocolPacket>) : Observable<ByteArray>() {

    override fun subscribeActual(observer: Observer<in ByteArray>) {
        source.subscribe(object : Observer<FcProtocolPacket> {
            private var buffer: ByteArray? = null
            private var received = 0

            override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)

            override fun onNext(t: FcProtocolPacket) {
                val data = t.keyData ?: return
                if (data.size < 6) return
                val count = data[0].toInt() and 0xFF
                val index = data[1].toInt() and 0xFF
                val total = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
                val length = ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)
                if (index == 0 || buffer?.size != total) {
                    buffer = ByteArray(total)
                    received = 0
                }
                val target = buffer ?: return
                // Every piece but the last is full, so a piece starts at its index times its
                // length; the last one ends at the total.
                val start = if (index == count - 1) total - length else index * length
                if (start < 0 || start + length > total || 6 + length > data.size) return
                System.arraycopy(data, 6, target, start, length)
                received += length
                if (index == count - 1 && received >= total) {
                    buffer = null
                    observer.onNext(target)
                }
            }

            override fun onError(e: Throwable) = observer.onError(e)

            override fun onComplete() = observer.onComplete()
        })
    }
}

/*
 * Bridges a location provider to the watch: GPS head packets start or stop a location stream, each
 * throttled fix is encoded and sent as a GPS data packet, and failures go out as GPS error
 * packets. The companion object holds the pure encoding and error-mapping helpers. The stream
 * handle is replaced or disposed only under the instance lock, on a new head packet, a stop, a
 * provider cleared to null or a disconnect, so at most one stream runs.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import com.pritezo.wearkit.apis.exception.WKLocationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.model.gps.WKLocationObserveOptions
import com.pritezo.wearkit.apis.provider.WKLocationProvider
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._GPSData
import com.pritezo.wearkit.prototb.internal.pb._GPSError
import com.pritezo.wearkit.prototb.internal.pb._GPSHead
import com.pritezo.wearkit.prototb.internal.sendPacketOperation

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.CompositeException
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

internal class GpsStream(
    private val connector: PbConnector,
) {

    /**
     * Written from any thread by setLocationProvider and read when a stream starts; volatile so a
     * new provider is seen without taking the lock.
     */
    @Volatile
    private var locationProvider: WKLocationProvider? = null

    private val disposables = CompositeDisposable()
    /**
     * The one running location stream, or null when idle.
     */
    private var locationDisposable: Disposable? = null

    init {
        // GPS head packets: cmd 6, key 65
        disposables.add(
            connector.packetObservable
                .filter { it.cmd == 6.toByte() && it.key == 65.toByte() }
                .subscribe(
                    { handlePacket(it) },
                    { Timber.tag(TAG).w(it, "GPS head observe error") },
                ),
        )

        // Any state other than CONNECTED ends the current stream, so locations are not sent while
        // the link is down.
        disposables.add(
            connector.observeConnectorState()
                .filter { it != ConnectorState.CONNECTED }
                .subscribe { stopObserving() },
        )
    }

    /**
     * A new provider does not restart a running stream, which keeps its old source until the next
     * head packet; clearing to null stops the stream at once.
     */
    fun setLocationProvider(provider: WKLocationProvider?) {
        locationProvider = provider
        if (provider == null) {
            synchronized(this) {
                disposeLocationStream()
            }
        }
    }

    @Synchronized
    private fun startLocationStream(seconds: Int) {
        disposeLocationStream()

        val provider = locationProvider
        if (provider == null) {
            Timber.tag(TAG).w("No location provider for GPS stream")
            sendError(GpsCodec.ERROR_NO_PROVIDER)
            return
        }

        // Seconds from the head packet set both the provider interval and the throttle window,
        // with a one second floor: 5 gives 5000 ms, while 0 or a negative value gives 1000 ms.
        val intervalMs = seconds.coerceAtLeast(1).toLong() * 1000L
        // Fresh for each stream, so completion can tell a provider that never emitted from one
        // that did.
        val receivedLocation = AtomicBoolean(false)
        // concatMapCompletable waits for each send to finish before taking the next fix, and
        // throttling keeps only the newest fix per window so sends do not pile up.
        locationDisposable = GpsCodec.throttleLatest(
            provider.observeLocation(WKLocationObserveOptions(intervalMs)),
            intervalMs,
        )
            .doOnNext { receivedLocation.set(true) }
            .concatMapCompletable { sendLocation(it.value) }
            .subscribe(
                {
                    if (!receivedLocation.get()) {
                        sendError(GpsCodec.ERROR_NO_PROVIDER)
                    } else {
                        Timber.tag(TAG).i("GPS observe completed")
                    }
                },
                {
                    Timber.tag(TAG).w(it, "GPS observe error")
                    sendError(GpsCodec.toErrorCode(it))
                },
            )
    }

    @Synchronized
    fun stopObserving() {
        disposeLocationStream()
    }

    private fun disposeLocationStream() {
        locationDisposable?.dispose()
        locationDisposable = null
    }

    /**
     * An unparsable payload is logged and dropped without touching the running stream; status
     * STATE_ACTIVE restarts the stream with the packet's interval, and any other status stops it.
     */
    private fun handlePacket(packet: ProtocolPacket) {
        val head = try {
            _GPSHead.parseFrom(packet.data)
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Invalid GPS head")
            return
        }
        Timber.tag(TAG).i("GPS head status=%s interval=%s", head.status, head.interval)
        if (head.status == GpsCodec.STATE_ACTIVE) {
            startLocationStream(head.interval)
        } else {
            synchronized(this) {
                disposeLocationStream()
            }
        }
    }

    /**
     * Send failures are logged and swallowed, so one lost packet does not end the whole stream
     * through its error path.
     */
    private fun sendLocation(location: WKLocation?): Completable {
        val data = GpsCodec.toGpsData(location)
        return connector.sendPacketOperation(
            ProtocolPacket(6, 66, data.toByteArray()),
        )
            .doOnError { Timber.tag(TAG).w(it, "GPS send failed") }
            .onErrorComplete()
    }

    /**
     * The send is subscribed here and not kept, so disposing the location stream does not cancel
     * it; a failure is only logged.
     */
    private fun sendError(error: Int) {
        val payload = GpsCodec.toGpsError(error)
        Timber.tag(TAG).w("GPS error=%s", payload.error)
        connector.sendPacketOperation(
            ProtocolPacket(6, 67, payload.toByteArray()),
        )
            .doOnError { Timber.tag(TAG).w(it, "GPS error send failed") }
            .onErrorComplete()
            .subscribe()
    }

    companion object GpsCodec {
        private const val TAG = "Pb#GpsStream"
        const val STATE_IDLE = 0
        const val STATE_ACTIVE = 1
        const val STATE_FAILED = 2
        private const val ERROR_NO_PROVIDER = 1

        @JvmStatic
        fun init() = Unit

        fun <T : Any> throttleLatest(
            source: Observable<T>,
            intervalMs: Long,
            scheduler: Scheduler = Schedulers.computation(),
        ): Observable<T> {
            // The final true emits the last held item when the source completes, so a fix arriving
            // just before completion is still sent.
            return source.throttleLatest(
                intervalMs,
                TimeUnit.MILLISECONDS,
                scheduler,
                true,
            )
        }

        /**
         * "network" gives 2; any other value, null included, gives 1.
         */
        fun toFixStatus(provider: String?): Int {
            return when (provider) {
                "network" -> 2
                else -> 1
            }
        }

        /**
         * A null location yields only fix status 0. Otherwise degrees are scaled by one million
         * and truncated to Int, so latitude 12.3456789 becomes 12345678; snr is clamped to 0..100,
         * and hdop and altitude are always 0.
         */
        fun toGpsData(location: WKLocation?): _GPSData {
            if (location == null) {
                return _GPSData.newBuilder()
                    .setFixStatus(0)
                    .build()
            }

            return _GPSData.newBuilder()
                .setFixStatus(toFixStatus(location.provider))
                .setLongitude((location.lng * 1_000_000.0).toInt())
                .setLatitude((location.lat * 1_000_000.0).toInt())
                .setSignal(location.snr.coerceIn(0, 100))
                .setHdop(0)
                .setTimestamp(PbTimeUtil.millisToDeviceSeconds(location.timestampMillis))
                .setAltitude(0)
                .build()
        }

        /**
         * Codes 1, 2 and 3 pass through; anything else, 0 included, becomes 255.
         */
        fun normalizeError(error: Int): Int {
            return when (error) {
                1, 2, 3 -> error
                else -> 255
            }
        }

        fun toGpsError(error: Int): _GPSError {
            return _GPSError.newBuilder()
                .setError(normalizeError(error))
                .build()
        }

        /**
         * For a CompositeException only its first inner exception is examined. Up to eight levels
         * of its cause chain are walked and the first match decides: WKLocationException gives its
         * normalized code, WKUnsupportedException gives ERROR_NO_PROVIDER, SecurityException gives
         * 2; no match gives 255.
         */
        fun toErrorCode(throwable: Throwable): Int {
            val root = if (throwable is CompositeException) {
                throwable.exceptions.firstOrNull() ?: throwable
            } else {
                throwable
            }

            generateSequence(root) { it.cause }
                .take(8)
                .forEach { current ->
                    when (current) {
                        is WKLocationException -> return normalizeError(current.errorCode)
                        is WKUnsupportedException -> return ERROR_NO_PROVIDER
                        is SecurityException -> return 2
                    }
                }
            return 255
        }
    }
}

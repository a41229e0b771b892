/*
 * Implements the heart-rate ability over a PbConnector by reading, observing and rewriting one
 * heart-rate config from connector.configFeature, and by running realtime measurements through
 * packets. Every setter reads the current config, replaces only its own fields through toBuilder
 * and sends the whole message, so alarm, threshold and monitor settings survive each other's
 * updates. A measurement sends a start packet, listens on connector.packetSubject and sends a stop
 * packet when the stream ends. HRV is reported unsupported and both HRV calls fail.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.ability.data.WKHeartRateAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKHRVConfig
import com.pritezo.wearkit.apis.model.config.WKHeartRateAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._RealtimeData
import com.pritezo.wearkit.prototb.internal.pb._RealtimeOperation
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

internal class HeartRateAbilityImpl(
    private val connector: PbConnector
) : WKHeartRateAbility {

    override fun getCompat(): WKHeartRateAbility.Compat = compat

    private val compat = object : WKHeartRateAbility.Compat {

        override fun isSupport(): Boolean {
            // Support depends on an ability flag in the connector's device info; the measure,
            // alarm, max threshold, monitor and deprecated min value checks all delegate here, so
            // they change together.
            return PbDeviceAbility.isAbilityFlagSet(connector.configFeature.getDeviceInfo(), "connector.configFeature.getDeviceInfo().ability", 0)
        }

        override fun isSupportTimePeriod(): Boolean = true

        override fun isSupportTimeAcrossDays(): Boolean = true

        override fun isSupportTimeInterval(): Boolean = true

        @Deprecated("Use isSupportAlarmType instead")
        override fun isSupportMinValueConfig(): Boolean = isSupport()

        override fun isSupportMeasure(): Boolean = isSupport()

        override fun isSupportAlarmConfig(): Boolean = isSupport()

        override fun isSupportMaxThreshold(): Boolean = isSupport()

        override fun isSupportMonitorConfig(): Boolean = isSupport()

        override fun isSupportHRV(): Boolean = false

    }
    /**
     * Exercise alarm goes first and resting second, the same order observeAlarmConfig uses.
     */
    override fun getAlarmConfig(): WKHeartRateAlarmConfig {
        val config = connector.configFeature.getHeartRateConfig()
        return WKHeartRateAlarmConfig(
            config.exerciseAlarm.toBaseAlarmConfig(),
            config.restingAlarm.toBaseAlarmConfig(),
        )
    }
    override fun getMaxThreshold(): Int =
        connector.configFeature.getHeartRateConfig().maxThreshold
    override fun getMonitorConfig(): WKMonitorConfig =
        connector.configFeature.getHeartRateConfig().monitor.toMonitorConfig()

    /**
     * Always fails on subscription with WKUnsupportedException, matching isSupportHRV returning
     * false.
     */
    override fun getHRVConfig(): Single<WKHRVConfig> {
        return Single.error(WKUnsupportedException())
    }

    override fun observeAlarmConfig(replay: Boolean): Observable<WKHeartRateAlarmConfig> {
        return connector.configFeature.observeHeartRateConfig(replay)
            .map {
                WKHeartRateAlarmConfig(
                    it.exerciseAlarm.toBaseAlarmConfig(),
                    it.restingAlarm.toBaseAlarmConfig()
                )
            }
    }

    /**
     * Emits on every heart-rate config emission, including alarm or threshold changes, so
     * consecutive monitor values may be equal.
     */
    override fun observeMonitorConfig(replay: Boolean): Observable<WKMonitorConfig> {
        return connector.configFeature.observeHeartRateConfig(replay)
            .map {
                it.monitor.toMonitorConfig()
            }
    }

    /**
     * Duration is in seconds, since startRealtime limits the stream with take in TimeUnit.SECONDS;
     * each emission is the value of one data packet.
     */
    override fun measureRealtime(duration: Int): Observable<Int> {
        return realtime.startRealtime(connector, RealtimeRequests.REALTIME_TYPE_RATE, duration)
            .map { it.value }
    }

    override fun setAlarmConfig(config: WKHeartRateAlarmConfig): Completable {
        // Deferred so the current config is read at subscription, not at call time; each
        // subscription re-reads it and sends a full message with only the two alarms replaced.
        return Completable.defer {
            val heartRateConfig = connector.configFeature.getHeartRateConfig()
            val newHeartRateConfig = heartRateConfig.toBuilder()
                .setExerciseAlarm(config.exercise.toBaseAlarmPb())
                .setRestingAlarm(config.resting.toBaseAlarmPb())
                .build()
            connector.configFeature.sendHeartRateConfig(newHeartRateConfig)
        }
    }

    override fun setHRVConfig(config: WKHRVConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * Same read-modify-write as setAlarmConfig: only maxThreshold changes, everything else is
     * copied from the current config.
     */
    override fun setMaxThreshold(threshold: Int): Completable {
        return Completable.defer {
            val heartRateConfig = connector.configFeature.getHeartRateConfig()
            val newHeartRateConfig = heartRateConfig.toBuilder()
                .setMaxThreshold(threshold)
                .build()
            connector.configFeature.sendHeartRateConfig(newHeartRateConfig)
        }
    }

    override fun setMonitorConfig(config: WKMonitorConfig): Completable {
        return Completable.defer {
            // An end not after start is rejected only when cross-day ranges are unsupported; this
            // compat reports them supported, so such a range is sent as given.
            if (!compat.isSupportTimeAcrossDays() && config.end <= config.start) {
                return@defer Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
            }
            val heartRateConfig = connector.configFeature.getHeartRateConfig()
            val newHeartRateConfig = heartRateConfig.toBuilder()
                .setMonitor(config.toBaseMonitorPb())
                .build()
            connector.configFeature.sendHeartRateConfig(newHeartRateConfig)
        }
    }

    internal class RealtimeRequests {

        /**
         * Starts a realtime measurement and emits the device's data until the duration elapses
         * or the device reports an operation for the same type, then sends the stop request.
         */
        fun startRealtime(
            connect: PbConnector,
            type: Int,
            duration: Int
        ): Observable<_RealtimeData> {
            // Listening starts only after the start packet completes; if that send fails, andThen
            // never subscribes, so no stop packet is sent. take ends the stream after duration
            // seconds, so 60 gives one minute of data.
            return connect.sendPacketWithTimeout(
                buildRealtimePacket(type, true, duration)
            ).andThen(
                connect.packetSubject
                    .filter { it.cmd == 5.toByte() && (it.key == 49.toByte() || it.key == 50.toByte()) }
                    .take(duration.toLong(), TimeUnit.SECONDS)
                    .doFinally {
                        // Runs on completion, error or disposal, including when the flatMap below
                        // throws, so once listening began the device is always told to stop.
                        stopRealtime(connect, type, duration)
                    }
                    .flatMap {
                        // An operation for a different type does not end the stream. It emits
                        // nothing, so measureRealtime ignores that packet.
                        if (it.key == 50.toByte()) {
                            Observable.just(_RealtimeData.parseFrom(it.data))
                        } else {
                            val operation = _RealtimeOperation.parseFrom(it.data)
                            if (operation.type == type) {
                                // Thrown only to end the stream; onErrorComplete below turns it
                                // into normal completion while parse errors still reach the
                                // subscriber.
                                throw RealtimeCancelledException()
                            } else {
                                Observable.empty<_RealtimeData>()
                            }
                        }
                    }
                    .onErrorComplete { it is RealtimeCancelledException }
            )
        }

        /**
         * Send errors are swallowed and the subscription is not kept, so callers never learn
         * whether the stop reached the device.
         */
        private fun stopRealtime(connect: PbConnector, type: Int, duration: Int) {
            connect.sendPacketWithTimeout(
                buildRealtimePacket(type, false, duration)
            ).onErrorComplete().subscribe()
        }

        /**
         * Start and stop share this packet on cmd 5, key 48; action 1 starts, 0 stops, and
         * duration is sent in both.
         */
        private fun buildRealtimePacket(type: Int, enable: Boolean, duration: Int): ProtocolPacket {
            return ProtocolPacket(
                5.toByte(),
                48.toByte(),
                _RealtimeOperation.newBuilder()
                    .setType(type)
                    .setAction(if (enable) 1 else 0)
                    .setDuration(duration)
                    .build()
                    .toByteArray()
            )
        }

        private class RealtimeCancelledException : Exception()
        companion object {
            const val REALTIME_TYPE_RATE = 1
        }
    }

    companion object {
        /**
         * RealtimeRequests holds no state, so one instance is shared by all HeartRateAbilityImpl
         * objects.
         */
        internal val realtime = RealtimeRequests()
    }
}

package com.pritezo.fitcloud.sdk.v2.features

import android.app.Application
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.fitcloud.sdk.v2.log.DebugLogSession
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.production.FcSleepRawItem
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData
import com.pritezo.fitcloud.sdk.v2.operation.GSensorRawOperation
import com.pritezo.fitcloud.sdk.v2.operation.SleepRawDataOperation
import com.pritezo.fitcloud.sdk.v2.ota.FcACKTypeInfo
import com.pritezo.wearkit.base.connector.BaseConnector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** The AI chat audio of the watch: the watch's speech comes in, the answer's audio goes out. */
interface FcAIChatFeature {
    fun startAIChat()

    fun observerResult(): Observable<FcResultData>

    fun sendData(data: ByteArray)
}

/** The AI chat over the watch's audio channel ([FcOpusFeature]). */
class FcAIChatFeatureImpl(connector: BaseConnector<FcConnection>) : FcAIChatFeature, FcFeature {

    private val opus = FcOpusFeature(connector, true)

    override fun startAIChat() {
        opus.startOpusTransfer(false).onErrorComplete().subscribe()
    }

    override fun observerResult(): Observable<FcResultData> = opus.observerResult()

    override fun sendData(data: ByteArray) {
        opus.sendOpusData(data).onErrorComplete().subscribe()
    }

    override fun release() {
        opus.stopOpusTransfer()
    }
}

/** The log states of a log transfer. */
enum class FcLogACKType {
    LOG_NONE, LOG_ING, LOG_SUCCESS, LOG_FAILED,
}

/** Takes the watch's log. */
interface FcLogFeature {
    fun startLogTransfer(): Completable

    /** The progress of the transfer, the latest one first. */
    fun observeLogResult(): Observable<FcLogResultData>
}

/** The log transfer of [DebugLogSession]. */
class FcLogFeatureImpl(connector: FcConnectorImpl) : FcLogFeature {

    private val session = DebugLogSession(connector)

    override fun startLogTransfer(): Completable = session.startLogTransfer()

    override fun observeLogResult(): Observable<FcLogResultData> {
        return session.observeResults().map {
            val type = when (it.ackType) {
                FcACKTypeInfo.OTA_UPGRADE_ING -> FcLogACKType.LOG_ING
                FcACKTypeInfo.OTA_UPGRADE_SUCCESS -> FcLogACKType.LOG_SUCCESS
                FcACKTypeInfo.OTA_UPGRADE_NONE -> FcLogACKType.LOG_NONE
                else -> FcLogACKType.LOG_FAILED
            }
            FcLogResultData(type, it.progress)
        }
    }
}

/** The navigation shown on the watch. */
interface FcNaviFeature {
    /** The watch closed the navigation. */
    fun observeExitNavi(): Observable<Unit>
}

class NaviFeatureImpl(private val connector: FcConnectorImpl) : FcNaviFeature {
    override fun observeExitNavi(): Observable<Unit> {
        return connector.observeMessages().filter { it.type == FcMessageType.EXIT_NAVI }.map { }
    }
}

/** The production tests: raw sleep and G-sensor data, real-time ECG. */
interface FcProductionFeature {
    fun requestSleepRawData(): Single<List<FcSleepRawItem>>

    fun openGSensorRawData(): Observable<ByteArray>

    fun openEcgRealTimeData(): Observable<IntArray>
}

internal class ProductionFeatureImpl(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
    private val dataFeature: SyncDataFeature,
) : FcProductionFeature {

    override fun requestSleepRawData(): Single<List<FcSleepRawItem>> = connector.operation(SleepRawDataOperation()).singleOrError()

    override fun openGSensorRawData(): Observable<ByteArray> = connector.operation(GSensorRawOperation())

    override fun openEcgRealTimeData(): Observable<IntArray> = dataFeature.openEcgRealTimeData()
}

/** The sensor games: the watch's G-sensor data for a game served under [apiKey]. */
interface FcSensorGameFeature {
    val apiKey: String

    fun openGSensorData(): Observable<FcGSensorData>
}

class SensorGameFeatureImpl(
    private val application: Application,
    override val apiKey: String,
    private val settingsFeature: FcSettingsFeature,
) : FcSensorGameFeature {
    override fun openGSensorData(): Observable<FcGSensorData> = settingsFeature.openGSensorData()
}

package com.pritezo.wearkit.fitcloud.ability.dial

import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.apis.model.dial.WKDialType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * The dials of a FitCloud watch, from what the watch says of them ([FcDialPushInfo]: its dial
 * places and the dial in use), and the install of a dial file into a place through the SDK's DFU
 * manager. The last push info read is kept for [WKDialAbility.Compat.dialMaxNumber].
 */
internal class DialAbility(private val rawSdk: FcSDK) : WKDialAbility {

    @Volatile
    private var pushInfo: FcDialPushInfo? = null

    override val compat: WKDialAbility.Compat = object : WKDialAbility.Compat {
        override val isSupport: Boolean
            get() = rawSdk.connector.configFeature().deviceInfo.isSupportFeature(DIAL_PUSH)

        override val dialMaxNumber: Int
            get() = pushInfo?.dialSpaces?.size ?: 0

        override fun isSupportUninstall(type: WKDialType): Boolean = type != WKDialType.BUILT_IN
    }

    /** What the watch says of its dials now. */
    fun fetchPushInfo(): Single<FcDialPushInfo> =
        rawSdk.connector.settingsFeature().requestDialPushInfo().doOnSuccess { pushInfo = it }

    /** The push info the custom dials are made for; the same request as [fetchPushInfo]. */
    fun customDialPushInfo(): Single<FcDialPushInfo> = fetchPushInfo()

    override fun requestDials(): Single<List<WKDialInfo>> = fetchPushInfo().map(::dialsOf)

    override fun observeDialsChange(): Observable<List<WKDialInfo>> {
        return rawSdk.connector.messageFeature().observerMessage()
            .filter { it.type == FcMessageType.EVENT_DIAL_SWITCH || it.type == FcMessageType.EVENT_DELETE_DIAL }
            .concatMapSingle { requestDials() }
    }

    override fun requestSpaces(): Single<List<WKDialSpace>> = fetchPushInfo().map { info ->
        info.dialSpaces.map { WKDialSpace(it.spaceSize * 1024L, null) }
    }

    override fun select(dialId: String): Completable = Completable.error(WKUnsupportedException())

    /**
     * Sends [file] as a dial into the place [spaceIndex] (the first one when null); emits the
     * progress 0..100.
     */
    override fun install(dialId: String, file: File, spaceIndex: Int?): Observable<Int> {
        return Observable.defer {
            val manager = rawSdk.connector.newDfuManager(false)
            val progress = manager.observerStateProgress()
                .filter { it.state == FcDfuManager.DfuState.DFU_ING }
                .map { it.progress }
            manager.start(FcDfuManager.DfuType.DIAL, Uri.fromFile(file), (spaceIndex ?: 0).toByte())
                .andThen(Observable.just(100))
                .mergeWith(progress.takeUntil(manager.observerStateProgress().filter { it.progress >= 100 }))
                .distinctUntilChanged()
        }
    }

    override fun uninstall(dialId: String): Completable = Completable.defer {
        val number = dialId.toIntOrNull() ?: return@defer Completable.error(IllegalArgumentException("dialId $dialId"))
        rawSdk.connector.settingsFeature().deleteDial(number)
    }

    override fun uninstall(dialId: String, spaceIndex: Int): Completable =
        rawSdk.connector.settingsFeature().deleteDialByPosition(spaceIndex)

    /** Only the dial in use is known by number; it is reported as the selected one. */
    private fun dialsOf(info: FcDialPushInfo): List<WKDialInfo> =
        listOf(WKDialInfo(info.currentDialNum.toString(), WKDialType.NORMAL, true))

    private companion object {
        const val DIAL_PUSH = 263
    }
}

/*
 * Implements WKGameUIAbility on top of FcSDK's connector. Games and spaces are both derived from
 * one game push info request. That request is cached together with the connection id it was
 * fetched under, and it is reused only while that id stays the same. install fetches or reuses the
 * spaces, picks one that can hold the file, and then runs a GAME-type DFU. On completion it clears
 * the cache so later queries see the device's current state.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.wearkit.apis.ability.file.WKGameUIAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.file.WKGameUIInfo
import com.pritezo.wearkit.apis.model.file.WKGameUIResources
import com.pritezo.wearkit.apis.model.file.WKGameUISpace
import com.pritezo.wearkit.fitcloud.util.CloudResourcesHelper
import com.pritezo.wearkit.fitcloud.util.DfuUpgrader
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal class GameUIAbilityImpl(
    internal val rawSDK: FcSDK
) : WKGameUIAbility {

    /**
     * isSupport is read from the connected device's info on each access, so it follows whichever
     * device is connected.
     */
    override val compat: WKGameUIAbility.Compat = object : WKGameUIAbility.Compat {
        // Device feature id for game UI support
        override val isSupport: Boolean
            get() = rawSDK.connector.configFeature().deviceInfo.isSupportFeature(FcDeviceInfo.Feature.GAME_PUSH)
    }

    /**
     * Written by SpacesCacheConsumer after a successful fetch and set to null when an install
     * completes. It is meaningful only together with cachedConnectionId.
     */
    internal var cachedSpaces: List<FcGameSpace>? = null
    internal var cachedConnectionId = 0

    /**
     * The cache check runs in defer, so it happens at subscription time. A changed connectionId,
     * as after a reconnect, forces a fresh device request even if spaces are cached.
     */
    private fun requestPushInfo(): Single<List<FcGameSpace>> {
        return Single.defer {
            if (cachedSpaces != null && cachedConnectionId == rawSDK.connector.connectionId) {
                return@defer Single.just(cachedSpaces!!)
            } else {
                return@defer rawSDK.connector.settingsFeature().requestGamePushInfo()
                    .doOnSuccess(SpacesCacheConsumer(this@GameUIAbilityImpl))
            }
        }
    }

    /**
     * Without a usable index, this picks the first space in list order whose byte capacity reaches
     * the file size. For example, a 70000-byte file skips a 64 KB space (65536 bytes) and takes a
     * 128 KB one. An index that is in range is used as given, but its size is still checked.
     */
    private fun selectSpace(list: List<FcGameSpace>, gameIndex: Int?, file: File): FcGameSpace {
        if (list.isEmpty()) {
            // An empty list and a space that is too small both raise WKFileTransferException with
            // code 2.
            throw WKFileTransferException(2)
        }
        var obj: FcGameSpace? = null
        val length = file.length()
        // A null or out-of-range index, such as -1 or list.size, falls back to the size search
        // instead of failing.
        if (gameIndex == null || gameIndex !in list.indices) {
            for (space in list) {
                if (space.spaceSize * 1024L/*if space.spaceSize = 1KB = 1024B */ >= length) {
                    obj = space
                    break
                }
            }
        } else {
            obj = list[gameIndex]
        }
        if (obj == null || obj.spaceSize * 1024L/*if space.spaceSize = 1KB = 1024B */ < length) {
            throw WKFileTransferException(2)
        }
        return obj
    }

    override fun requestGames(): Single<List<WKGameUIInfo>> {
        return requestPushInfo().map(GameInfoMapper)
    }

    override fun requestSpaces(): Single<List<WKGameUISpace>> {
        return requestPushInfo().map(GameSpaceMapper)
    }

    override fun requestSupportGames(): Single<Set<Int>> {
        // Unlike games and spaces, this request is not cached, so each call asks the device again.
        return rawSDK.connector.settingsFeature().requestSupportGameTypes().map(SupportedGamesMapper)
    }

    override fun install(file: File, gameIndex: Int?): Observable<Int> {
        // selectSpace runs inside flatMapObservable, so its exceptions reach the subscriber as
        // onError rather than being thrown to the caller.
        return requestPushInfo()
            .flatMapObservable { spaces ->
                val space = selectSpace(spaces, gameIndex, file)
                // The chosen space's binFlag goes with the file's Uri to DfuUpgrader.startDfu.
                DfuUpgrader.startDfu(
                    rawSDK.connector,
                    FcDfuManager.DfuType.GAME,
                    Uri.fromFile(file),
                    space.binFlag
                )
            }
            .doOnComplete {
                // The cache is dropped only when the install completes, so the next
                // requestPushInfo fetches from the device. A failed install keeps the cache.
                cachedSpaces = null
            }
    }

    override fun requestCloudGameUIResources(): Single<List<WKGameUIResources>> {
        return CloudResourcesHelper.fetchGameList(rawSDK)
    }
}

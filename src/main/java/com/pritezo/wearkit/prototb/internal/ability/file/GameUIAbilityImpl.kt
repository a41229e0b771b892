/*
 * Implements the game UI ability on top of PbConnector: it asks the device for its game UI slots,
 * installed games and supported game ids, each as one request packet whose reply is parsed into
 * API models, and it installs a game UI file. Installing first fetches the slot list, picks a slot
 * with room for the file, then hands the file to the connector's OTA manager along with that
 * slot's index. A space id packs a slot number and an upper value into one long, which the
 * companion helpers split when spaces are mapped.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKGameUIAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.file.WKGameUIInfo
import com.pritezo.wearkit.apis.model.file.WKGameUIResources
import com.pritezo.wearkit.apis.model.file.WKGameUISpace
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._GameList
import com.pritezo.wearkit.prototb.internal.pb._IntList
import com.pritezo.wearkit.prototb.internal.pb._SlotSpaceList
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.util.CloudResourcesHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.io.File

internal class GameUIAbilityImpl(private val connector: PbConnector) : WKGameUIAbility {

    override val compat: WKGameUIAbility.Compat = object : WKGameUIAbility.Compat {
        // Evaluated on every access from the connector's current device info, so the answer is not
        // cached.
        override val isSupport: Boolean get() {
            return PbDeviceAbility.isAbilityFlagSet(connector.deviceInfoManager.deviceInfo, "connector.configFeature.getDeviceInfo().ability", 46)
        }
    }

    override fun requestCloudGameUIResources(): Single<List<WKGameUIResources>> {
        return CloudResourcesHelper.requestGameUI(connector)
    }

    override fun requestSpaces(): Single<List<WKGameUISpace>> {
        return connector.requestPacket(ProtocolPacket(2, 116))
            .map(SlotSpaceListMapper)
    }

    override fun requestGames(): Single<List<WKGameUIInfo>> {
        return connector.requestPacket(ProtocolPacket(2, 118))
            .map(GameListMapper)
    }

    override fun requestSupportGames(): Single<Set<Int>> {
        return connector.requestPacket(ProtocolPacket(2, 117))
            .map(IdSetMapper)
    }

    /**
     * The slot list is fetched first and the choice runs on the io scheduler; if selectSpace
     * throws, the returned Observable ends with that error and no transfer starts. The chosen
     * index is passed as otaVersion to transferFile.
     */
    override fun install(file: File, index: Int?): Observable<Int> {
        return requestSpaces().observeOn(Schedulers.io()).flatMapObservable {
            val spaceIndex = selectSpace(it, index, file.length())
            connector.otaManager.transferFile(Uri.fromFile(file), OtaSendProcess.Type.GAME_UI, otaVersion = spaceIndex)
        }
    }

    /**
     * Picks a slot for a file of fileSize bytes: a valid requested index is used as is, otherwise
     * the first slot with enough free space. Either way the chosen slot must hold the file, else
     * WKFileTransferException(2) is thrown, as for an empty list. E.g. free sizes [100, 500] and a
     * 300-byte file pick 1 with no index, but index 0 fails rather than falling back to 1.
     */
    private fun selectSpace(spaces: List<WKGameUISpace>, index: Int?, fileSize: Long): Int {
        if (spaces.isEmpty()) {
            throw WKFileTransferException(2)
        }
        var spaceIndex = -1
        // An out-of-range index is treated like null, and the first-fit search runs instead.
        if (index != null && index in spaces.indices) {
            spaceIndex = index
        } else {
            for (i in spaces.indices) {
                if (spaces[i].free >= fileSize) {
                    spaceIndex = i
                    break
                }
            }
        }
        if (spaceIndex < 0 || spaces[spaceIndex].free < fileSize) {
            throw WKFileTransferException(2)
        }
        Timber.i("push game spaceIndex:%d, free:%d, file:%d", spaceIndex, spaces[spaceIndex].free, fileSize)
        return spaceIndex
    }

    private object GameListMapper : Function<ProtocolPacket, List<WKGameUIInfo>> {
        override fun apply(t: ProtocolPacket): List<WKGameUIInfo> {
            return toGameInfos(t)
        }

        private fun toGameInfos(packet: ProtocolPacket): List<WKGameUIInfo> {
            val list = _GameList.parseFrom(packet.data)
            // The builtin flag is inverted, so the third WKGameUIInfo argument is true for games
            // that are not builtin.
            return list.itemsList.map { WKGameUIInfo(it.type, it.skinNum, !it.isBuiltin) }
        }
    }

    private object SlotSpaceListMapper : Function<ProtocolPacket, List<WKGameUISpace>> {
        override fun apply(t: ProtocolPacket): List<WKGameUISpace> {
            return toSpaces(t)
        }

        private fun toSpaces(packet: ProtocolPacket): List<WKGameUISpace> {
            val list = _SlotSpaceList.parseFrom(packet.data)
            return list.itemsList.map {
                // Empty slots carry only their size; occupied ones also get the slot and upper
                // value decoded from their id.
                if (it.isEmpty)
                    WKGameUISpace(it.spaceSize)
                else
                    WKGameUISpace(it.spaceSize, getSlot(it.id), getUpperBits(it.id))
            }.also {
                Timber.i("game spaces:%s", it)
            }
        }
    }

    companion object {
        // The low 8 bits of a space id hold the slot, the next 24 bits the upper value.
        fun getSlot(spaceId: Long): Int {
            return (spaceId and 0xFFL).toInt()
        }

        /**
         * Inverse of getSlot and getUpperBits; inputs are masked, so extra high bits are dropped.
         * E.g. slot 3 and upper value 2 give (2 shl 8) or 3 = 515, and getSlot(515) is 3 while
         * getUpperBits(515) is 2.
         */
        fun encodeSpaceId(slot: Int, upperBits: Int): Long {
            return (slot.toLong() and 0xFFL) or (upperBits.toLong() and 0xFFFFFFL shl 8)
        }

        fun getUpperBits(spaceId: Long): Int {
            // Shifts first and then masks, so id bits above the 32nd are ignored.
            return (spaceId ushr 8 and 0xFFFFFFL).toInt()
        }
    }
}

/*
 * Manages sport UI packages on the device. install first queries the device's slot spaces, picks a
 * slot that fits the file, and hands the file to the OTA transfer manager with that slot index
 * passed as otaVersion. Each query method sends a fixed ProtocolPacket through requestPacket and
 * decodes the reply with a stateless parser object built on the generated protobuf list types.
 * Support is read live from a device ability bit, and cloud resources are fetched by
 * CloudResourcesHelper.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKSportUIAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.file.WKSportUIInfo
import com.pritezo.wearkit.apis.model.file.WKSportUIResources
import com.pritezo.wearkit.apis.model.file.WKSportUISpace
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.isAbilityFlagSet
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._IntList
import com.pritezo.wearkit.prototb.internal.pb._SlotSpaceList
import com.pritezo.wearkit.prototb.internal.pb._SportList
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.util.CloudResourcesHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import timber.log.Timber

internal class SportUIAbilityImpl(private val connector: PbConnector) : WKSportUIAbility {

    override val compat = object : WKSportUIAbility.Compat {
        override val isSupport: Boolean
            get() {
                return connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(44)
            }
    }

    /**
     * Spaces are fetched fresh on every install; the slot choice and the transfer start run on the
     * io scheduler, and a failed pick errors the stream.
     */
    override fun install(file: File, spaceIndex: Int?): Observable<Int> {
        return requestSpaces()
            .observeOn(Schedulers.io())
            .flatMapObservable {
                //Select space to place file
                val target = pickSpaceIndex(it, spaceIndex, file.length())
                connector.otaManager.transferFile(
                    uri = Uri.fromFile(file),
                    type = OtaSendProcess.Type.SPORT_UI,
                    otaVersion = target
                )
            }
    }

    /**
     * Uses expectIndex only when it is a valid position; otherwise the first slot with enough free
     * room is taken. Either way the chosen slot must hold fileSize, or WKFileTransferException(2)
     * is thrown, as it is for an empty list.
     */
    private fun pickSpaceIndex(
        spaces: List<WKSportUISpace>,
        expectIndex: Int?,
        fileSize: Long
    ): Int {
        if (spaces.isEmpty()) throw WKFileTransferException(2)
        var resultIndex = if (expectIndex != null && expectIndex in spaces.indices) {
            expectIndex
        } else {
            // For example, with free [100, 500] and size 300: no index gives slot 1; index 0 is
            // kept but fails the size check; index 5 falls back to slot 1.
            spaces.indexOfFirst { it.free >= fileSize }
        }
        if (resultIndex < 0 || spaces[resultIndex].free < fileSize) {
            throw WKFileTransferException(2)
        }
        Timber.i("push sport spaceIndex:%d, free:%d, file:%d", resultIndex, spaces[resultIndex].free, fileSize)
        return resultIndex
    }

    override fun requestCloudSportUIResources(): Single<List<WKSportUIResources>> {
        return CloudResourcesHelper.requestSportUI(connector)
    }

    override fun requestSpaces(): Single<List<WKSportUISpace>> {
        // The request methods differ only in the two fixed packet numbers; each reply's data is
        // parsed by the paired parser object.
        val request = ProtocolPacket(
            2,
            113
        )
        return connector.requestPacket(request)
            .map(SpaceListParser)
    }

    override fun requestSports(): Single<List<WKSportUIInfo>> {
        val request = ProtocolPacket(
            2,
            115
        )
        return connector.requestPacket(request)
            .map(SportListParser)
    }

    override fun requestSupportSports(): Single<Set<Int>> {
        val request = ProtocolPacket(
            2,
            114
        )
        return connector.requestPacket(request)
            .map(SportIdSetParser)
    }

    private object SpaceListParser :
        Function<ProtocolPacket, List<WKSportUISpace>> {
        override fun apply(t: ProtocolPacket): List<WKSportUISpace> {
            return parseSpaces(t)
        }

        private fun parseSpaces(packet: ProtocolPacket): List<WKSportUISpace> {
            // Sizes are narrowed to Int, and an empty slot is given a null id instead of its id
            // field.
            val list = _SlotSpaceList.parseFrom(packet.data).itemsList
            val result = ArrayList<WKSportUISpace>(list.size)
            for (it in list) {
                result.add(
                    WKSportUISpace(
                        it.spaceSize.toInt(),
                        if (it.isEmpty) null else it.id.toInt()
                    )
                )
            }
            Timber.i("sport spaces:%s", result)
            return result
        }
    }

    private object SportListParser : Function<ProtocolPacket, List<WKSportUIInfo>> {
        override fun apply(t: ProtocolPacket): List<WKSportUIInfo> {
            return parseSports(t)
        }

        private fun parseSports(packet: ProtocolPacket): List<WKSportUIInfo> {
            val list = _SportList.parseFrom(packet.data).itemsList
            val result = ArrayList<WKSportUIInfo>(list.size)
            for (it in list) {
                // The second argument is the inverse of the device's builtin flag.
                result.add(WKSportUIInfo(it.type, !it.isBuiltin))
            }
            return result
        }
    }

    private object SportIdSetParser : Function<ProtocolPacket, Set<Int>> {
        override fun apply(t: ProtocolPacket): Set<Int> {
            return parseSportIds(t)
        }

        private fun parseSportIds(packet: ProtocolPacket): Set<Int> {
            val list = _IntList.parseFrom(packet.data).itemsList
            // Duplicate ids in the reply collapse into one entry.
            return list.toHashSet()
        }
    }
}

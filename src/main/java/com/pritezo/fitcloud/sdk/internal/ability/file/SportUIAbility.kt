/*
 * Reads and writes the device's sport UI layout only when the device reports the SPORT_UI_EDITOR
 * feature; otherwise both calls fail with FcUnSupportFeatureException. Reading zips the supported
 * UI types with the sport push info and folds them into an FcSportUIEditor. Writing encodes the
 * editor's current list as two bytes per entry and sends it through PacketSender.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.apis.ability.file.FcSportUIAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.model.file.FcSportUIEditor
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction

internal class SportUIAbility(private val connector: FcConnectorImpl) : FcSportUIAbility {

    override fun isSupportSportUIEditor(): Boolean {
        return connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPORT_UI_EDITOR)
    }

    override fun requestSportUIEditor(): Single<FcSportUIEditor> {
        if (!isSupportSportUIEditor()) {
            return Single.error(FcUnSupportFeatureException())
        }
        return Single.zip(
            connector.settingsFeature.requestSupportSportUiTypes(),
            connector.settingsFeature.requestSportPushInfo(),
            SportUIEditorCombiner()
        )
    }

    /**
     * Example: three spaces, one pushable, one non-pushable with type 5 and one non-pushable with
     * 0xFFFF, give current [5] and a count of 2. The count covers the non-pushable spaces,
     * including the skipped 0xFFFF one.
     */
    private class SportUIEditorCombiner : BiFunction<IntArray, List<FcSportSpace>, FcSportUIEditor> {
        override fun apply(t: IntArray, u: List<FcSportSpace>): FcSportUIEditor {
            val currentList = ArrayList<Int>()
            var autoPushCount = 0
            u.forEach {
                if (it.isPushable) {
                    autoPushCount++
                } else {
                    if (it.sportUiType != 0xFFFF) {
                        currentList.add(it.sportUiType)
                    }
                }
            }
            return FcSportUIEditor(currentList, t.toList(), u.size - autoPushCount)
        }
    }

    override fun setSportUIEditor(editor: FcSportUIEditor): Completable {
        if (!isSupportSportUIEditor()) {
            return Completable.error(FcUnSupportFeatureException())
        }

        val current = editor.current
        val currentByteArray = ByteArray(current.size * 2)
        // Only the low 16 bits of each value are kept, high byte first: 300 becomes 0x01, 0x2C.
        current.forEachIndexed { index, value ->
            currentByteArray[index * 2] = ((value shr 8) and 0xFF).toByte() //big endian
            currentByteArray[index * 2 + 1] = (value and 0xFF).toByte()
        }
        return PacketSender.send(8.toByte(), (-122).toByte(), currentByteArray, connector)
    }

}

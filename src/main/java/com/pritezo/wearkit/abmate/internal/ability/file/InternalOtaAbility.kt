/*
 * Routes a firmware file to one of three update paths, chosen only by the suffix of its name, and
 * returns that path's Observable<Int> unchanged. The application and ABMateManager are taken from
 * the connector once, at construction. The Jieli and fota handlers are created anew on each ota
 * call, while the Wi-Fi path reuses the injected fileAbility. Any other suffix yields an erroring
 * Observable rather than a thrown exception.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import android.app.Application

import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.abmate.internal.ability.ota.BlueFotaOtaImpl
import com.pritezo.wearkit.abmate.internal.ability.ota.JieliOtaImpl
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility

import io.reactivex.rxjava3.core.Observable

import java.io.File
import java.util.Locale

import timber.log.Timber

/**
 * A-series OTA, dispatched by file extension:
 *  - `.ufw` — **Jieli RCSP** channel ([JieliOtaImpl]).
 *  - `.fota` — **galvozo fota** channel ([BlueFotaOtaImpl]).
 *  - `.swu` / `.bin` — **Allwinner Wi-Fi** channel ([InternalFileAbility.ota]).
 */
internal class InternalOtaAbility(
    private val connector: InternalConnector,
    private val fileAbility: InternalFileAbility
) : WKOtaAbility {

    /**
     * Read from the connector once, when this object is built, and reused for every later ota
     * call.
     */
    private val context: Application = connector.application
    private val abMate: ABMateManager = connector.abMateManager

    /** Dispatch the picked firmware file by extension to the matching native channel. */
    override fun ota(file: File): Observable<Int> {
        // Lowercasing with Locale.ROOT lets "FIRMWARE.UFW" match ".ufw" regardless of the device
        // locale. Only file.name is tested, never the path or the file contents.
        val name = file.name.lowercase(Locale.ROOT)
        return when {
            // Only the last suffix counts, so "a.bin.ufw" goes to the Jieli branch. At most one
            // branch matches.
            name.endsWith(".ufw") -> {
                Timber.i("AbMate OTA: %s -> Jieli RCSP channel", file.name)
                // A fresh JieliOtaImpl receives the ABMate connector plus this connector, and no
                // instance survives between updates.
                JieliOtaImpl(context, connector.abmateConnector(), connector).ota(file)
            }
            name.endsWith(".fota") -> {
                Timber.i("AbMate OTA: %s -> galvozo fota channel", file.name)
                BlueFotaOtaImpl(abMate).ota(file)
            }
            name.endsWith(".swu") || name.endsWith(".bin") -> {
                Timber.i("AbMate OTA: %s -> Allwinner WiFi channel", file.name)
                fileAbility.ota(file)
            }
            else -> Observable.error(
                IllegalArgumentException("Unsupported AbMate OTA file type: ${file.name} (support .ufw / .fota / .swu / .bin)")
            )
        }
    }
}

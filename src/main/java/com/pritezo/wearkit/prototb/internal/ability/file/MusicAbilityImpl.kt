/*
 * Exposes the device's music directory. Uploads go through the OTA transfer manager as type MUSIC,
 * while listing, space queries, change events and deletion are delegated to FileCommands with the
 * "music" directory.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.isAbilityFlagSet
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class MusicAbilityImpl(private val connector: PbConnector) : WKMusicAbility {

    /**
     * All three support flags follow the same device ability bit, read from the current device
     * info on each access.
     */
    override val compat = object : WKMusicAbility.Compat {
        override val isSupport: Boolean
            get() {
                return connector.configFeature.getDeviceInfo().ability.isAbilityFlagSet(13)
            }

        override val isSupportRequest: Boolean
            get() {
                return isSupport
            }

        override val isSupportDelete: Boolean
            get() {
                return isSupport
            }
    }

    /**
     * The name argument is not used; the transfer is identified only by OtaSendProcess.Type.MUSIC.
     */
    override fun addFile(uri: Uri, name: String?): Observable<Int> {
        return connector.otaManager.transferFile(uri, OtaSendProcess.Type.MUSIC)
    }

    override fun deleteFile(path: String): Completable {
        // Paths outside the music prefix fail as an error Completable instead of throwing. For
        // example, "log/a.txt" yields IllegalArgumentException on subscribe.
        return if (path.startsWith("music")) {
            FileCommands.deleteFile(connector, path)
        } else {
            Completable.error(IllegalArgumentException("Invalid music file!"))
        }
    }

    override fun observeFileChange(): Observable<WKFileChange> {
        return FileCommands.observeChanges(connector, "music")
    }

    override fun requestDirSpace(): Single<WKDirSpace> {
        return FileCommands.getDirSpace(connector, "music")
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return FileCommands.listFiles(connector, "music")
    }
}
